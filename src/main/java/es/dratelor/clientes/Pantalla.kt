/*
 * Defines the closed set of screens the client app can show; because the interface is sealed, a
 * when over Pantalla can cover every case without an else branch.
 */
package es.dratelor.clientes

sealed interface Pantalla {
    data object Historial : Pantalla
    data object Ofertas : Pantalla
    /**
     * Data classes compare by their fields, so two DetalleAviso values with different ids are
     * different screens.
     */
    data class DetalleAviso(val id: Long) : Pantalla
    data object NuevoAviso : Pantalla
    data object CambiarClave : Pantalla
    data class MensajeAviso(val id: Long) : Pantalla
    data class VisorPdf(val titulo: String, val ruta: String, val archivo: String) : Pantalla
    data class VisorFoto(val url: String) : Pantalla
    /** Política de privacidad. */
    data object Privacidad : Pantalla
}
