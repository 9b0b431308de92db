/*
 * Builds the client's document summary from one JSON object: today's value, payment details and
 * lists of quotes, invoices, invoiced jobs and offers. Documentos.de is the only way in; each list
 * goes through lista with a mapper for one item. Money amounts arrive as whole cents.
 */
package es.dratelor.clientes

import org.json.JSONObject

data class Documentos(
    val hoy: String,
    val iban: String,
    val formaPago: String,
    val presupuestos: List<Presupuesto>,
    val facturas: List<Factura>,
    val trabajos: List<TrabajoFacturado>,
    val ofertas: List<Oferta>,
) {
    companion object {
        fun de(j: JSONObject): Documentos {
            // optJSONObject returns null when "pago" is missing, so iban and formaPago then become
            // empty strings.
            val pago = j.optJSONObject("pago")
            return Documentos(
                hoy = j.texto("hoy"),
                iban = pago?.texto("iban") ?: "",
                formaPago = pago?.texto("forma_pago") ?: "",
                presupuestos = j.optJSONArray("presupuestos").lista {
                    // The early-start text is read only when con_desistimiento is true. optBoolean
                    // gives false for a missing key, which leaves the field empty.
                    Presupuesto(
                        it.entero("id"), it.texto("numero"), it.texto("titulo"),
                        it.texto("fecha"), it.texto("valido_hasta"), it.texto("estado"),
                        it.entero("total_cents"),
                        if (it.optBoolean("con_desistimiento")) it.texto("texto_inicio_anticipado") else "",
                    )
                },
                facturas = j.optJSONArray("facturas").lista {
                    // Each invoice carries both its full total and the amount still pending, each
                    // in cents.
                    Factura(
                        it.entero("id"), it.texto("tipo_factura"), it.texto("numero"),
                        it.texto("titulo"), it.texto("fecha"), it.texto("vencimiento"),
                        it.texto("estado"), it.entero("total_cents"),
                        it.entero("pendiente_cents"),
                    )
                },
                trabajos = j.optJSONArray("trabajos").lista {
                    // A missing conceptos array gives an empty list. Otherwise each entry is read
                    // in order as a string.
                    val conceptos = it.optJSONArray("conceptos")
                    TrabajoFacturado(
                        it.entero("factura_id"), it.texto("numero"),
                        it.texto("fecha"), it.texto("titulo"),
                        if (conceptos == null) emptyList()
                        else (0 until conceptos.length()).map { i -> conceptos.getString(i) },
                    )
                },
                ofertas = j.optJSONArray("ofertas").lista {
                    Oferta(
                        it.texto("titulo"), it.texto("descripcion"),
                        it.entero("descuento_pct"), it.texto("codigo"),
                        it.texto("condiciones"),
                    )
                },
            )
        }
    }
}
