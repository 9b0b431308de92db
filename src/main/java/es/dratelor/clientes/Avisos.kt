/*
 * Builds Avisos from the portal's JSON object. It maps the contact block and each aviso, including
 * the aviso's events, photo ids and optional work report. Nested arrays are walked with lista and
 * their fields are read with texto and entero. A missing "contacto" is replaced by an empty
 * JSONObject before its four fields are read.
 */
package es.dratelor.clientes

import org.json.JSONObject

// Datos de contacto y avisos del cliente, leídos del JSON del portal.
data class Avisos(val contacto: Contacto, val avisos: List<Aviso>) {
    companion object {
        fun de(j: JSONObject): Avisos {
            val c = j.optJSONObject("contacto") ?: JSONObject()
            return Avisos(
                Contacto(
                    c.texto("telefono"), c.texto("direccion"), c.texto("cp"), c.texto("municipio")
                ),
                j.optJSONArray("avisos").lista {
                    val fotos = it.optJSONArray("fotos")
                    // isNull is true both for an absent key and for JSON null, so either case
                    // gives a null Parte.
                    val pj = if (it.isNull("parte")) null else it.optJSONObject("parte")
                    Aviso(
                        it.entero("id"), it.texto("numero"), it.texto("titulo"),
                        it.texto("estado"), it.entero("urgente") == 1L, it.texto("cita_inicio"),
                        it.texto("direccion"), it.texto("municipio"), it.texto("tecnico"),
                        it.optJSONArray("eventos").lista {
                            Evento(
                                it.texto("tipo"), it.texto("detalle"), it.entero("fecha"),
                                it.texto("autor")
                            )
                        },
                        fotos?.let { List(it.length()) { i -> it.getLong(i) } }.orEmpty(),
                        pj?.let {
                            Parte(
                                it.texto("trabajo_realizado"), it.entero("minutos"),
                                it.optJSONArray("materiales").lista {
                                    Material(
                                        it.texto("descripcion"),
                                        cantidadTexto(it.optDouble("cantidad", 1.0))
                                    )
                                },
                                it.texto("firmante"), it.entero("firmado_en")
                            )
                        }
                    )
                }
            )
        }
    }
}
