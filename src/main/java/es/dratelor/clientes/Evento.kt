/*
 * An entry in a history; events of type nota count as messages.
 */
package es.dratelor.clientes

data class Evento(
    val tipo: String,
    val detalle: String,
    val fecha: Long,
    /** Quién escribió el evento; vacío por defecto. */
    val autor: String = "",
) {
    val esMensaje get() = tipo == "nota"
}
