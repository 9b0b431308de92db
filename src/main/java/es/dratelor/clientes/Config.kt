/*
 * Fixed addresses and contact details used by the app. Only apiUrl is a var, so code can point API
 * calls elsewhere at runtime, while the const values are inlined at compile time.
 */
package es.dratelor.clientes

// Parámetros de la app. apiUrl se puede cambiar en tiempo de ejecución.
object Config {
    const val ORIGEN = "https://servicio-tecnico.example"
    const val URL_VERSION = "https://servicio-tecnico.example/descargas/clientes-version.json"
    const val URL_APK = "https://servicio-tecnico.example/descargas/app-clientes.apk"

    var apiUrl = "https://admin.servicio-tecnico.example/api/portal/"

    const val TELEFONO = "+34600000000"
    const val TELEFONO_TEXTO = "600 000 000"
    const val EMAIL = "info@servicio-tecnico.example"
}
