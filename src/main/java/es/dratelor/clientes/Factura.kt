/*
 * Holds one invoice record, with its total and pending amounts in cents.
 */
package es.dratelor.clientes

data class Factura(
    val id: Long,
    val tipo: String,
    val numero: String,
    val titulo: String,
    val fecha: String,
    val vencimiento: String,
    val estado: String,
    val totalCents: Long,
    val pendienteCents: Long,
)
