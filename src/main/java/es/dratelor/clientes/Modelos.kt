/*
 * Lists the service categories as key and label pairs. Gives JSONObject and JSONArray helpers that
 * turn missing or null fields into empty text, zero or an empty list.
 */
package es.dratelor.clientes

import org.json.JSONArray
import org.json.JSONObject

val CATEGORIAS: List<Pair<String, String>> = listOf(
    "fontaneria" to "Fontanería: fugas, grifos, cisternas",
    "desatasco" to "Desatasco",
    "electrodomesticos" to "Electrodomésticos (a domicilio, sin gas)",
    "calefaccion" to "Calefacción: radiadores eléctricos y purgado (sin calderas)",
    "climatizacion" to "Aire acondicionado: portátil, filtros y desagüe (sin gas)",
    "manitas" to "Manitas: montaje, colgar, pequeños arreglos",
    "mantenimiento" to "Mantenimiento de comunidad o empresa",
)

/**
 * isNull is checked first because optString would otherwise give the text "null" for a JSON null.
 */
internal fun JSONObject.texto(k: String): String = if (isNull(k)) "" else optString(k, "")
internal fun JSONObject.entero(k: String): Long = if (isNull(k)) 0L else optLong(k, 0)
/**
 * Every element must be an object, because getJSONObject throws otherwise.
 */
internal fun <T> JSONArray?.lista(f: (JSONObject) -> T): List<T> =
    if (this == null) emptyList() else (0 until length()).map { f(getJSONObject(it)) }

// "2" en vez de "2.0"; con decimales se usa coma.
fun cantidadTexto(c: Double): String =
    if (c == Math.floor(c)) c.toLong().toString() else c.toString().replace('.', ',')
