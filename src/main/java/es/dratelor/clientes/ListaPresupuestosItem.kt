/*
 * Builds the entry for index i by wrapping ListaPresupuestosContenido in a Tarjeta; every entry
 * built by one instance receives the same documentos, estado and confirmar MutableState.
 */
package es.dratelor.clientes

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/** Item perezoso de la lista de presupuestos: una [Tarjeta] por presupuesto. */
internal class ListaPresupuestosItem(
    private val items: List<Presupuesto>,
    private val documentos: Documentos,
    private val estado: Estado,
    private val confirmar: MutableState<Pair<Presupuesto, String>?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        // Requires i below items.size.
        val presupuesto = items[i]
        Tarjeta {
            PresupuestoContenido(presupuesto, documentos, estado, confirmar)()
        }
    }
}
