/*
 * Holds the client app's whole state as a Compose-observable view model: the root screen in raiz,
 * a stack of screens in pila, the selected tab, and the account's documents and notices. Every
 * network call goes through the one Api. User actions run through tarea, which sets ocupado and
 * sends any ErrorApi to tratar, so a 401 anywhere wipes the account data and returns to the login
 * root. cargarCuenta is the only path into Raiz.Cuenta. It runs at start, after login and after
 * each password change, and loads the data before switching the root.
 */
package es.dratelor.clientes

import android.app.Application
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.net.Uri
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.exifinterface.media.ExifInterface
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import coil.ImageLoader
import java.io.ByteArrayOutputStream
import java.io.File
import kotlin.math.max
import kotlin.math.min
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class Estado(app: Application) : AndroidViewModel(app) {

    val api = Api(app)
    // Un ImageLoader para todo, con el mismo cliente HTTP que la API.
    val imagenes = ImageLoader.Builder(app).okHttpClient(api.http).build()

    var raiz by mutableStateOf<Raiz>(Raiz.Cargando)
        private set

    /**
     * Screens shown above the root, with the last element on top; atras pops it, and several
     * actions clear it to go back to the tab lists.
     */
    val pila = mutableStateListOf<Pantalla>()
    private var avisoPendiente: Long? = null          // aviso que se abrirá al cargar la cuenta
    private var tokenPendiente: String? = null        // token de restablecimiento pendiente de aplicar

    var pestana by mutableStateOf(0)                  // 0 avisos · 1 presupuestos · 2 facturas
    var usuario by mutableStateOf("")                 // se usa al cambiar la clave
        private set
    var nombre by mutableStateOf("")                  // nombre de pila
        private set
    var documentos by mutableStateOf<Documentos?>(null)
        private set
    var avisos by mutableStateOf<Avisos?>(null)
        private set
    var cargando by mutableStateOf(false)
        private set
    var ocupado by mutableStateOf(false)
        private set
    /**
     * Each new message replaces the previous one; true comes from tratar and mostrarError, false
     * from confirmations.
     */
    var aviso by mutableStateOf<Pair<String, Boolean>?>(null) // mensaje, esError

    var versionNueva by mutableStateOf<Int?>(null)    // si el servidor publica una más alta, se avisa
        private set

    init {
        // Dispatched after the creating activity's onCreate, so a reset link that it hands to
        // abrirEnlace is already pending when arrancar looks.
        viewModelScope.launch(Dispatchers.Main) { arrancar() }
        // Solo se guarda una versión posterior a la instalada.
        viewModelScope.launch {
            // Runs alongside arrancar; a null result or any version up to VERSION_CODE leaves
            // versionNueva null.
            versionNueva = api.ultimaVersion()?.takeIf { it > BuildConfig.VERSION_CODE }
        }
        viewModelScope.launch {
            // refrescar ignores requests unless the account is open and no refresh is running, so
            // a burst of requests causes at most one load.
            Refresco.pedido.drop(1).collect { refrescar() }   // drop(1): el valor inicial no cuenta
        }
    }

    private suspend fun arrancar() {
        // Un token de restablecimiento pendiente manda sobre todo lo demás.
        tokenPendiente?.let {
            tokenPendiente = null
            raiz = Raiz.Restablecer(it)
            // Returning here skips cargarCuenta, so no session check runs while the restore screen
            // is shown.
            return
        }
        cargarCuenta()
    }

    fun abrirEnlace(fragmento: String?) {
        Textos.tokenRecuperacion(fragmento)?.let { token ->
            // Un enlace de restablecimiento manda sobre cualquier sesión.
            limpiarDatos()
            tokenPendiente = token
            raiz = Raiz.Restablecer(token)
            return
        }
        // Any other fragment only selects the notices tab for "mis-avisos" and leaves the stack as
        // it is.
        if (fragmento == "mis-avisos") pestana = 0
    }

    // Lleva a la pestaña indicada y, si es un aviso, lo abre cuando pertenece a la cuenta.
    fun abrirDestino(destino: String?, elemento: String? = null) {
        // A null or unknown destination returns before the tab or stack change; "facturas", for
        // example, selects tab 2, clears the stack and refreshes.
        val pestana = when (destino) {
            "avisos" -> 0
            "presupuestos" -> 1
            "facturas" -> 2
            else -> return
        }
        this.pestana = pestana
        pila.clear()

        // Only the notices destination uses elemento: "presupuestos" with "15" gives null here and
        // just refreshes, and so does a non-numeric elemento.
        val id = elemento?.toLongOrNull()?.takeIf { destino == "avisos" }
        if (id == null) {
            refrescar()
            return
        }

        viewModelScope.launch {
            // Notices are re-fetched so that a newly created one is found; outside the account
            // root the id is kept pending for cargarCuenta.
            if (raiz == Raiz.Cuenta) {
                try { avisos = api.avisos() } catch (e: ErrorApi) { tratar(e) }
            }
            if (avisos?.avisos?.any { it.id == id } == true) {
                pila.add(Pantalla.DetalleAviso(id))
            } else {
                avisoPendiente = id   // cargarCuenta lo abrirá al entrar
            }
        }
    }

    private fun registrarAvisos() {
        viewModelScope.launch {
            // Without a push token nothing is registered, and registration errors are dropped so
            // they never reach the user as a message.
            val token = es.dratelor.comun.Avisos.token(getApplication<Application>()) ?: return@launch
            try { api.registrarAvisos(token) } catch (_: ErrorApi) { }
        }
    }

    private suspend fun cargarCuenta() {
        try {
            val sesion = api.sesion()
            // An unauthenticated session clears the stored session and shows the login screen with
            // no message.
            if (!sesion.autenticado) {
                api.olvidarSesion()
                raiz = Raiz.Acceso()
                return
            }
            usuario = sesion.usuario
            // For example, " Ana María López " becomes "Ana".
            nombre = sesion.nombre.trim().substringBefore(' ')
            if (sesion.debeCambiarClave) {
                raiz = Raiz.ClaveTemporal
                return
            }
            // Se cargan los datos antes de cambiar de raíz, para que la pantalla aparezca ya
            // con contenido.
            val d = api.documentos()
            // Both loads finish before either field is assigned, so a failure in the second leaves
            // the old data and the old root in place.
            val a = api.avisos()
            documentos = d
            avisos = a
            raiz = Raiz.Cuenta
            registrarAvisos()

            // Si había un aviso pendiente de abrir, se abre encima de la lista.
            avisoPendiente?.let { id ->
                avisoPendiente = null
                // An id that isn't among this account's notices is dropped rather than opened.
                if (a.avisos.any { it.id == id }) pila.add(Pantalla.DetalleAviso(id))
            }
        } catch (e: ErrorApi) {
            // Con la cuenta ya abierta, un error de estado 0 solo se avisa; si no, se vuelve al acceso.
            if (raiz == Raiz.Cuenta && e.status == 0) aviso = e.message!! to true
            else raiz = Raiz.Acceso(if (e.status == 401) null else e.message)
        }
    }

    fun refrescar() {
        // The cargando flag keeps two refreshes from overlapping.
        if (raiz != Raiz.Cuenta || cargando) return
        viewModelScope.launch {
            cargando = true
            try {
                // The loads run in sequence; if documentos fails, avisos isn't fetched and the
                // error goes to tratar.
                documentos = api.documentos()
                avisos = api.avisos()
            } catch (e: ErrorApi) {
                tratar(e)
            } finally {
                cargando = false
            }
        }
    }

    private fun tratar(e: ErrorApi) {
        // An expired session clears all account data before showing the login message; other
        // errors only show a message, which is empty if the exception has none.
        if (e.status == 401) {
            limpiarDatos()
            api.olvidarSesion(); raiz = Raiz.Acceso(e.message); return
        }
        aviso = (e.message ?: "") to true
    }

    // Guardia contra el doble toque: mientras una acción está en curso no se lanza otra.
    private fun tarea(accion: suspend () -> Unit) {
        // viewModelScope starts the coroutine at once on the main thread, so ocupado is true
        // before a second tap can be handled.
        if (ocupado) return
        viewModelScope.launch {
            ocupado = true
            try { accion() } catch (e: ErrorApi) { tratar(e) } finally { ocupado = false }
        }
    }

    // ---- Entrada y recuperación ----

    fun entrar(u: String, password: String) = tarea {
        // This try/catch keeps login errors, such as a wrong password returning 401, as a message
        // on the login screen instead of going through tratar.
        try {
            api.entrar(u, password); cargarCuenta()
        } catch (e: ErrorApi) { raiz = Raiz.Acceso(e.message) }
    }

    fun recuperar(u: String) = tarea {
        try {
            val destino = api.recuperar(u)
            // The text returned by recuperar goes to the login screen with false as the second
            // argument, whereas errors use the one-argument form.
            raiz = Raiz.Acceso(destino, false)
        } catch (e: ErrorApi) { raiz = Raiz.Acceso(e.message) }
    }

    // Tras el cambio de clave obligatorio se vuelve a cargar la cuenta.
    fun elegirClave(nueva: String) = tarea {
        api.elegirClave(nueva)
        cargarCuenta()
        // Set after cargarCuenta returns, so it replaces any message that cargarCuenta set.
        aviso = "Contraseña guardada." to false
    }

    // El token del enlace sustituye a la contraseña anterior.
    fun restablecer(token: String, nueva: String) = tarea {
        api.restablecer(token, nueva)
        cargarCuenta()
        aviso = "Contraseña guardada." to false
    }

    fun volverAlAcceso() { raiz = Raiz.Acceso() }

    fun cambiarClave(actual: String, nueva: String) = tarea {
        // The user name comes from the last session load; clearing the stack returns the user to
        // the tab lists.
        api.cambiarClave(usuario, actual, nueva)
        pila.clear()
        aviso = "Contraseña cambiada. Se ha cerrado la sesión en tus otros dispositivos." to false
    }

    fun salir() = tarea {
        try { api.salir() } catch (_: ErrorApi) { }   // si falla, la sesión local se cierra igual
        limpiarDatos()
        raiz = Raiz.Acceso()
    }

    // Nada de la cuenta anterior puede sobrevivir al cierre de sesión: ni en memoria ni en
    // caché.
    private fun limpiarDatos() {
        documentos = null
        avisos = null
        usuario = ""
        nombre = ""
        pila.clear()
        pestana = 0
        // Thumbnails and PDFs from the old account would otherwise still be served from Coil's
        // caches and the cache folders.
        imagenes.memoryCache?.clear()
        imagenes.diskCache?.clear()
        val dir = getApplication<Application>().cacheDir
        listOf("pdf", "fotos").forEach { File(dir, it).deleteRecursively() }
    }

    // ---- Presupuestos ----

    fun responder(p: Presupuesto, respuesta: String, inicioAnticipado: Boolean = false) = tarea {
        // Both lists are reloaded because answering a quote can change the documents and the
        // notices.
        api.responderPresupuesto(p.id, respuesta, inicioAnticipado)
        documentos = api.documentos()
        avisos = api.avisos()
        aviso = (if (respuesta == "aceptado")
            "Has aceptado el presupuesto ${p.numero}. Te llamaremos para organizar el trabajo."
        else
            "Has rechazado el presupuesto ${p.numero}. Gracias por responder.") to false
    }

    // ---- Avisos ----

    fun enviarAviso(campos: Map<String, String>, fotos: List<Uri>) = tarea {
        val app = getApplication<Application>()
        // Photos are reduced off the main thread, one byte array per Uri and in the same order.
        val bytes = withContext(Dispatchers.Default) { fotos.map { reducirFoto(app, it) } }
        val numero = api.crearAviso(campos, bytes)
        avisos = api.avisos()
        pila.clear()
        pestana = 0
        File(app.cacheDir, "fotos").deleteRecursively()   // ya enviadas; no quedan en el móvil
        aviso = "Hemos recibido tu aviso $numero. Te llamaremos para darte cita." to false
    }

    fun enviarMensaje(a: Aviso, texto: String, fotos: List<Uri>) = tarea {
        val app = getApplication<Application>()
        val bytes = withContext(Dispatchers.Default) { fotos.map { reducirFoto(app, it) } }
        val msg = api.enviarMensaje(a.id, texto.trim(), bytes)
        avisos = api.avisos()
        // Se cierra la pantalla de mensaje si es la que está encima.
        if (pila.lastOrNull() is Pantalla.MensajeAviso) pila.removeAt(pila.lastIndex)
        File(app.cacheDir, "fotos").deleteRecursively()
        // An empty reply from the server falls back to the default confirmation text.
        aviso = msg.ifEmpty { "Mensaje enviado." } to false
    }

    fun pedirCita(a: Aviso, preferencia: String) = tarea {
        val msg = api.pedirCita(a.id, preferencia.trim())
        avisos = api.avisos()
        aviso = msg.ifEmpty { "Hemos recibido tu petición." } to false
    }

    fun anular(a: Aviso, motivo: String) = tarea {
        val msg = api.anularAviso(a.id, motivo.trim())
        avisos = api.avisos()
        aviso = msg.ifEmpty { "Hecho." } to false
    }

    // ---- Navegación y avisos ----

    fun abrir(p: Pantalla) { pila.add(p) }

    // Devuelve false si no hay nada que cerrar.
    fun atras(): Boolean {
        // Returns false without any change when only the root is showing.
        if (pila.isEmpty()) return false
        pila.removeAt(pila.lastIndex)
        return true
    }

    fun mostrarError(texto: String) { aviso = texto to true }
}

/*
 * Turns a photo URI into compact JPEG bytes. It reads only the image bounds first, then decodes a
 * subsampled bitmap, then scales and rotates it in one pass.
 */
/** Lee la foto del URI, la reduce a 1600 px como mucho por lado, la gira según
 *  el EXIF y la vuelve JPEG. */
fun reducirFoto(contexto: Context, uri: Uri): ByteArray {
    val resolver = contexto.contentResolver
    val medidas = BitmapFactory.Options().apply { inJustDecodeBounds = true }
    resolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, medidas) }

    // Un paso de submuestreo por potencia de dos mientras la imagen siga muy grande.
    var muestra = 1
    // Doubles the sample while halving once more still leaves 1600 px or more. A 5000×3000 photo
    // stops at 2, which decodes to about 2500×1500.
    while (max(medidas.outWidth, medidas.outHeight) / (muestra * 2) >= 1600) muestra *= 2

    val pequena = resolver.openInputStream(uri)?.use {
        BitmapFactory.decodeStream(it, null, BitmapFactory.Options().apply { inSampleSize = muestra })
    } ?: throw ErrorApi("No se ha podido leer una de las fotos.", 400)

    // The URI is opened again for each read because each stream is used up. Without EXIF rotation
    // data the angle stays 0.
    val grados = resolver.openInputStream(uri)?.use {
        ExifInterface(it).rotationDegrees
    } ?: 0
    // For a 2500×1500 bitmap escala is 0.64, which gives 1600×960 before rotation. Smaller bitmaps
    // keep a scale of 1.
    val escala = min(1f, 1600f / max(pequena.width, pequena.height))
    val matriz = Matrix().apply { postScale(escala, escala); postRotate(grados.toFloat()) }
    val grande = Bitmap.createBitmap(pequena, 0, 0, pequena.width, pequena.height, matriz, true)

    return ByteArrayOutputStream().use {
        grande.compress(Bitmap.CompressFormat.JPEG, 82, it)
        it.toByteArray()
    }
}
