package es.dratelor.clientes

// Un aviso del cliente: estado, cita y su historial.
data class Aviso(
    val id: Long, val numero: String, val titulo: String, val estado: String,
    val urgente: Boolean, val citaInicio: String, val direccion: String, val municipio: String,
    val tecnico: String, val eventos: List<Evento>, val fotos: List<Long>, val parte: Parte?
)
