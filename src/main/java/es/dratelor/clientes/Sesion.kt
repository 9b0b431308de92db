/*
 * Builds a Sesion from a session JSON object. optBoolean reads a missing or non-boolean flag as
 * false.
 */
package es.dratelor.clientes

import org.json.JSONObject

data class Sesion(
    val autenticado: Boolean,
    val usuario: String,
    val nombre: String,
    val debeCambiarClave: Boolean,
) {
    companion object {
        /**
         * The JSON keys use snake_case, as in debe_cambiar_clave.
         */
        fun de(j: JSONObject) = Sesion(
            autenticado = j.optBoolean("autenticado"),
            usuario = j.texto("usuario"),
            nombre = j.texto("nombre"),
            debeCambiarClave = j.optBoolean("debe_cambiar_clave"),
        )
    }
}
