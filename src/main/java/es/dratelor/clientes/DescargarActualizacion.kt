/*
 * Downloads the update APK into the app cache and opens the system installer on it through a
 * FileProvider content URI. Success sets cerrado; an ErrorApi shows an error instead, and bajando
 * is reset on every exit.
 */
package es.dratelor.clientes

import android.content.Context
import android.content.Intent
import androidx.compose.runtime.MutableState
import androidx.core.content.FileProvider
import java.io.File

// Baja el APK a la caché de la app y abre el instalador del sistema.
suspend fun descargarActualizacion(
    estado: Estado,
    contexto: Context,
    cerrado: MutableState<Boolean>,
    bajando: MutableState<Boolean>,
) {
    try {
        val destino = File(File(contexto.cacheDir, "apk"), "dratelor-clientes.apk")
        val archivo = estado.api.bajarActualizacion(destino)
        // getUriForFile throws IllegalArgumentException if the cache apk folder is not among that
        // provider's configured paths.
        val uri = FileProvider.getUriForFile(contexto, autoridad(contexto), archivo)
        contexto.startActivity(
            Intent(Intent.ACTION_VIEW)
                .setDataAndType(uri, "application/vnd.android.package-archive")
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        )
        cerrado.value = true
    } catch (error: ErrorApi) {
        estado.mostrarError(error.message ?: "No se ha podido descargar la actualización.")
    } finally {
        bajando.value = false
    }
}

// Autoridad del FileProvider de la app (res/xml/archivos).
fun autoridad(contexto: Context) = "${contexto.packageName}.archivos"
