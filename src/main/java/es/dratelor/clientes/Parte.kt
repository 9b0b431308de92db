package es.dratelor.clientes

/** Un parte de trabajo. */
data class Parte(
    val trabajoRealizado: String,
    val minutos: Long,
    val materiales: List<Material>,
    val firmante: String,
    val firmadoEn: Long,
)
