/*
 * Messages shown to the customer. GENERICO is visible only inside this file, while SIN_RED is
 * public.
 */
package es.dratelor.clientes

import android.content.Context
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Interceptor
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

// Mensajes de error que se muestran al cliente.
private const val GENERICO = "No se ha podido completar la operación. Inténtalo de nuevo en unos minutos."
const val SIN_RED = "No hay conexión con DrateLor. Revisa tu internet e inténtalo de nuevo."

/** Cliente del portal con cookie de sesión. */
class Api(contexto: Context) {

    private val almacen = AlmacenSesion(contexto)
    private val json = "application/json; charset=utf-8".toMediaType()

    /** Interceptor: en las llamadas al portal guarda la cookie pr_portal; si llega vacía o con "Max-Age=0", se olvida. */
    private val credenciales = Interceptor { cadena ->
        val original = cadena.request()
        if (!original.url.toString().startsWith(Config.apiUrl)) return@Interceptor cadena.proceed(original)

        val petición = original.newBuilder()
            .header("Origin", Config.ORIGEN)
            .header("X-Requested-With", "fetch")
            .header("X-App-Version", BuildConfig.VERSION_CODE.toString())
            .apply { almacen.leer()?.let { header("Cookie", it) } }
            .build()

        val respuesta = cadena.proceed(petición)
        respuesta.headers("Set-Cookie").firstOrNull { it.startsWith("pr_portal=") }?.let { cookie ->
            almacen.guardar(if (cookie.substringBefore(';') == "pr_portal=" || cookie.contains("Max-Age=0")) null else cookie.substringBefore(';'))
        }
        respuesta
    }

    val http = OkHttpClient.Builder().addInterceptor(credenciales).build()

    /** URL absoluta de una foto de un aviso. */
    fun urlFoto(aviso: Long, foto: Long): String =
        "${Config.apiUrl}avisos/$aviso/fotos/$foto"

    val hayCookie: Boolean get() = almacen.leer() != null

    fun olvidarSesion() = almacen.guardar(null)

    // ── Llamadas REST ──

    private suspend fun pedir(ruta: String, metodo: String = "GET", cuerpo: RequestBody? = null): JSONObject =
        withContext(Dispatchers.IO) {
            val petición = Request.Builder().url("${Config.apiUrl}$ruta").method(metodo, cuerpo).build()
            try {
                http.newCall(petición).execute().use { respuesta ->
                    val texto = respuesta.body?.string()
                    val json = runCatching { JSONObject(texto ?: "") }.getOrNull()
                    if (!respuesta.isSuccessful) {
                        throw ErrorApi(json?.optString("error")?.ifEmpty { null }
                            ?: GENERICO,
                            respuesta.code)
                    }
                    json ?: throw ErrorApi(GENERICO, respuesta.code)
                }
            } catch (e: java.io.IOException) {
                throw ErrorApi(SIN_RED, 0)
            }
        }

    private suspend fun post(ruta: String, datos: JSONObject): JSONObject =
        pedir(ruta, "POST", datos.toString().toRequestBody(json))

    suspend fun sesion(): Sesion = Sesion.de(pedir("sesion"))

    suspend fun registrarAvisos(token: String) {
        post("push", JSONObject().put("token", token))
    }

    suspend fun documentos(): Documentos = Documentos.de(pedir("documentos"))

    suspend fun avisos(): Avisos = Avisos.de(pedir("avisos"))

    // ── Autenticación ───────────────────────────────────────────────────

    /** Inicia sesión: pide un reto y responde con el verificador de la contraseña. */
    suspend fun entrar(usuario: String, password: String) {
        val u = usuario.trim().lowercase()
        val reto = post("reto", JSONObject().put("usuario", u))

        val verificador = withContext(Dispatchers.Default) {
            Clave.verificador(password, reto.getString("sal"), reto.getInt("iteraciones"))
        }

        post("iniciar-sesion", JSONObject()
            .put("usuario", u)
            .put("token", reto.getString("token"))
            .put("nonce", reto.getString("nonce"))
            .put("verificador", verificador))
    }

    /** Pide el enlace de recuperación y devuelve el mensaje del portal. */
    suspend fun recuperar(usuario: String): String =
        post("recuperar", JSONObject().put("usuario", usuario.trim().lowercase()))
            .optString("mensaje")

    suspend fun restablecer(token: String, nueva: String) {
        val n = withContext(Dispatchers.Default) { Clave.nueva(nueva) }
        post("restablecer", JSONObject()
            .put("token", token).put("sal", n.first).put("verificador", n.second))
    }

    /** Fija una clave nueva sin enviar la contraseña actual. */
    suspend fun elegirClave(nueva: String) {
        val n = withContext(Dispatchers.Default) { Clave.nueva(nueva) }
        post("cambiar-clave", JSONObject().put("sal", n.first).put("verificador", n.second))
    }

    suspend fun cambiarClave(usuario: String, actual: String, nueva: String) {
        val reto = post("reto", JSONObject().put("usuario", usuario))
        val n = withContext(Dispatchers.Default) {
            val act = Clave.verificador(actual, reto.getString("sal"), reto.getInt("iteraciones"))
            act to Clave.nueva(nueva)
        }
        post("cambiar-clave", JSONObject()
            .put("token", reto.getString("token"))
            .put("nonce", reto.getString("nonce"))
            .put("actual", n.first)
            .put("sal", n.second.first)
            .put("verificador", n.second.second))
    }

    suspend fun salir() {
        try { post("salir", JSONObject()) } finally { almacen.guardar(null) }
    }

    /** Envía la respuesta a un presupuesto. */
    suspend fun responderPresupuesto(id: Long, respuesta: String, inicioAnticipado: Boolean = false) {
        post("presupuestos/$id/responder", JSONObject()
            .put("respuesta", respuesta)
            .put("inicio_anticipado", inicioAnticipado))
    }

    /** Envía un mensaje al taller con fotos. */
    suspend fun enviarMensaje(aviso: Long, texto: String, fotos: List<ByteArray>): String {
        val cuerpo = MultipartBody.Builder().setType(MultipartBody.FORM)
            .addFormDataPart("texto", texto)
        val tipoFoto = "image/jpeg".toMediaType()
        fotos.forEachIndexed { i, bytes ->
            cuerpo.addFormDataPart("fotos", "foto$i.jpg", bytes.toRequestBody(tipoFoto))
        }
        return pedir("avisos/$aviso/mensaje", "POST", cuerpo.build()).optString("mensaje")
    }

    suspend fun pedirCita(aviso: Long, preferencia: String): String =
        post("avisos/$aviso/cita", JSONObject().put("preferencia", preferencia)).optString("mensaje")

    suspend fun anularAviso(aviso: Long, motivo: String): String =
        post("avisos/$aviso/anular", JSONObject().put("motivo", motivo)).optString("mensaje")

    /** Abre un aviso. Devuelve el número asignado. */
    suspend fun crearAviso(campos: Map<String, String>, fotos: List<ByteArray>): String {
        val cuerpo = MultipartBody.Builder().setType(MultipartBody.FORM)
        campos.forEach { (k, v) -> cuerpo.addFormDataPart(k, v) }
        val tipoFoto = "image/jpeg".toMediaType()
        fotos.forEachIndexed { i, bytes ->
            cuerpo.addFormDataPart("fotos", "foto$i.jpg", bytes.toRequestBody(tipoFoto))
        }
        return pedir("avisos", "POST", cuerpo.build()).getString("numero")
    }

    /** Descarga un endpoint autenticado a un fichero. */
    suspend fun descargar(ruta: String, destino: File): File = withContext(Dispatchers.IO) {
        val petición = Request.Builder().url("${Config.apiUrl}$ruta").build()
        try {
            http.newCall(petición).execute().use { r ->
                if (!r.isSuccessful)
                    throw ErrorApi(if (r.code == 401) "Tu sesión ha caducado." else "No se ha podido abrir el documento.", r.code)
                destino.parentFile?.mkdirs()
                destino.outputStream().use { r.body!!.byteStream().copyTo(it) }
            }
            destino
        } catch (e: java.io.IOException) {
            throw ErrorApi(SIN_RED, 0)
        }
    }

    /** Última versión publicada, o null si no se pudo comprobar. */
    suspend fun ultimaVersion(): Int? = withContext(Dispatchers.IO) {
        try {
            val petición = Request.Builder()
                .url(Config.URL_VERSION).build()
            http.newCall(petición).execute().use { r ->
                if (!r.isSuccessful) return@use null
                JSONObject(r.body!!.string()).optInt("versionCode").takeIf { it > 0 }
            }
        } catch (e: Exception) {
            null
        }
    }

    /** Descarga la APK publicada en un fichero. */
    suspend fun bajarActualizacion(destino: File): File = withContext(Dispatchers.IO) {
        val petición = Request.Builder()
            .url(Config.URL_APK).build()
        try {
            http.newCall(petición).execute().use { r ->
                if (!r.isSuccessful) throw ErrorApi("No se ha podido descargar la actualización.", r.code)
                destino.parentFile?.mkdirs()
                destino.outputStream().use { r.body!!.byteStream().copyTo(it) }
            }
            destino
        } catch (e: java.io.IOException) {
            throw ErrorApi(SIN_RED, 0)
        }
    }
}
