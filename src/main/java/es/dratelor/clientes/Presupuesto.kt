package es.dratelor.clientes

/** Un presupuesto. */
data class Presupuesto(
    val id: Long,
    val numero: String,
    val titulo: String,
    val fecha: String,
    val validoHasta: String,
    val estado: String,
    val totalCents: Long,
    val textoInicioAnticipado: String = "",
)
