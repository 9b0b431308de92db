/*
 * Holds an invoiced job with its invoice id, number, date, title and concepts.
 */
package es.dratelor.clientes

data class TrabajoFacturado(
    val facturaId: Long,
    val numero: String,
    val fecha: String,
    val titulo: String,
    val conceptos: List<String>,
)
