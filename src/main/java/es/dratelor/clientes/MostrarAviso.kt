/*
 * Shows the pending notice's text as a short snackbar, then consumes it.
 */
package es.dratelor.clientes

import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHostState

// Saca por pantalla el aviso pendiente (si lo hay) y lo consume.
suspend fun mostrarAviso(estado: Estado, mensajes: SnackbarHostState) {
    val aviso = estado.aviso ?: return
    mensajes.showSnackbar(aviso.first, duration = SnackbarDuration.Short)
    // Cleared only after showSnackbar returns, once the snackbar is dismissed.
    estado.aviso = null
}
