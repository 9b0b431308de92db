/*
 * Lists the top-level screen states; because the interface is sealed, a when over Raiz can cover
 * every case without an else branch.
 */
package es.dratelor.clientes

sealed interface Raiz {
    data object Cargando : Raiz

    data object ClaveTemporal : Raiz

    /** Pantalla de acceso, con un mensaje opcional (de error por defecto). */
    data class Acceso(val mensaje: String? = null, val error: Boolean = true) : Raiz

    data object Cuenta : Raiz

    /** Restablecer la clave con el token recibido. */
    data class Restablecer(val token: String) : Raiz
}
