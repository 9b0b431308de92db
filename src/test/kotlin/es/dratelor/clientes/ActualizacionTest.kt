/*
 * Drives the app end to end through two flows. In the first, an offered update is downloaded and
 * handed to the system installer. In the second, a push token reaches the portal only once a
 * session exists, and a data message posts a notification and changes the shared refresh signal.
 * Both tests use PruebaApp's helpers, so each one gets a fresh portal process and output log.
 */
package es.dratelor.clientes

import android.app.NotificationManager
import android.content.Intent
import androidx.compose.ui.test.hasText
import com.google.firebase.messaging.RemoteMessage
import es.dratelor.stubs.SombraFirebaseMessaging
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class ActualizacionTest : PruebaApp() {
    @Test
    fun laVersionNuevaSeDescargaYAbreElInstalador() {
        entrar()
        esperar("Hay una versión nueva de la app (64)")
        pulsar("Actualizar la app")
        // The test treats the update banner going away as the point by which the installer should
        // have been started.
        ui.waitUntil(30_000) { ui.onAllNodes(hasText("Hay una versión nueva", substring = true)).fetchSemanticsNodes().isEmpty() }
        // Drains Robolectric's queue of started activities until the first ACTION_VIEW intent. The
        // queue ends when nextStartedActivity gives null, and first then throws, failing the test.
        val instalador = generateSequence { shadowOf(contexto).nextStartedActivity }.first { it.action == Intent.ACTION_VIEW }
        assertEquals(Intent.ACTION_VIEW, instalador.action)
        assertEquals("content://es.dratelor.clientes.archivos/apk/dratelor-clientes.apk", instalador.data.toString())
        assertEquals("application/vnd.android.package-archive", instalador.type)
    }

    @Test
    fun elTokenSoloLlegaConSesionYUnMensajeNotificaYRefresca() {
        // This service is created before any login, so the token it receives must not be sent and
        // no /push line may appear in the portal log.
        Robolectric.buildService(ServicioAvisosClientes::class.java).create().get().onNewToken("sin-sesion")
        assertFalse(registro.contains("/push"))
        // Logging in and closing the activity is expected to register the token held by
        // SombraFirebaseMessaging.
        entrar().also { esperar("Hola, Ana") }.close()
        esperarRegistro("[push] ${SombraFirebaseMessaging.token}")
        val servicio = Robolectric.buildService(ServicioAvisosClientes::class.java).create().get()
        servicio.onNewToken("con-sesion")
        esperarRegistro("[push] con-sesion")

        // The value is read before the message so the last assertion can prove the message changed
        // it.
        val antes = Refresco.pedido.value
        servicio.onMessageReceived(
            RemoteMessage.Builder("x").addData("destino", "avisos").addData("elemento", "102")
                .addData("titulo", "Cita programada").addData("texto", "Tu aviso AV-0102 tiene cita").build(),
        )
        // single() also fails unless exactly one notification was posted.
        val aviso = shadowOf(contexto.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals("Cita programada", shadowOf(aviso).contentTitle)
        val abre = shadowOf(aviso.contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, abre.component!!.className)
        assertEquals("102", abre.getStringExtra("elemento"))
        assertTrue(Refresco.pedido.value != antes)
    }
}
