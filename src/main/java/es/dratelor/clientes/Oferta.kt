/*
 * Holds one offer: title, description, percent discount, code and conditions.
 */
package es.dratelor.clientes

data class Oferta(
    val titulo: String,
    val descripcion: String,
    val descuentoPct: Long,
    val codigo: String,
    val condiciones: String,
)
