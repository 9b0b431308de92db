/*
 * Shares one process-wide refresh request; observers of pedido react when its value changes.
 */
package es.dratelor.clientes

import kotlinx.coroutines.flow.MutableStateFlow

/**
 * Señal para refrescar las listas: arranca en 0 y cada aviso recibido
 * le pone la hora actual.
 */
object Refresco {
    val pedido = MutableStateFlow(0L)
}
