/*
 * Checks the detail screen of a request and the actions on it. These include viewing history, work
 * report and allowed actions, cancelling, asking for another appointment, sending a message with a
 * photo, creating a new request and opening a photo. Most tests log in through PruebaApp and open
 * a request by its title. They then check either the screen text or the lines the portal process
 * writes to registro.
 */
package es.dratelor.clientes

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performClick
import java.io.File
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class AvisosTest : PruebaApp() {
    /**
     * Logs in, waits until the list shows the title and taps it. It returns the scenario so a test
     * can reach the activity.
     */
    private fun abrirAviso(titulo: String) = entrar().also {
        esperar(titulo)
        pulsar(titulo)
    }

    @Test
    fun elDetalleMuestraHistorialParteYAccionesPermitidas() {
        abrirAviso("Cambio de grifo de la cocina")
        esperar("Aviso AV-0104")
        esperar("Duración: 1 h 15 min")
        esperar("0,5 × Cinta de teflón (rollo)")
        esperar("Existen hojas de reclamaciones")
        // The cancel button must be absent. Fetching all matching nodes and checking for none
        // avoids the failure onNode would raise on a missing node.
        assertTrue(ui.onAllNodes(hasText("Anular el aviso")).fetchSemanticsNodes().isEmpty())
    }

    @Test
    fun anularUnAvisoLoDejaCancelado() {
        abrirAviso("Fuga en el fregadero")
        escribir("Motivo de la anulación", "Ya lo he arreglado")
        pulsar("Anular el aviso")
        esperar("Has anulado el aviso AV-0101")
        esperar("Cancelado")
    }

    @Test
    fun pedirOtraCita() {
        abrirAviso("La lavadora no centrifuga")
        escribir("¿Cuándo te viene bien?", "Por las tardes")
        pulsar("Pedir otra cita")
        esperar("Hemos recibido tu petición de cita")
        esperar("Tú: Pide otra cita: Por las tardes")
    }

    @Test
    fun unMensajeConFotoLlegaAlPortal() {
        val escenario = abrirAviso("El radiador eléctrico no calienta")
        pulsar("Escribir un mensaje")
        escribir("Tu mensaje", "Os mando una foto")
        pulsar("Añadir fotos")
        // Copies a sample JPEG into the cache so the picker result points to a real file the app
        // can read.
        val foto = File(contexto.cacheDir, "elegida.jpg").apply { writeBytes(File("stubs/fotos/1.jpg").readBytes()) }
        // Answers the picker launched by the photo button by hand. It takes the pending
        // activity-for-result from the shadow and returns RESULT_OK with the file's Uri.
        escenario.onActivity {
            val pedida = shadowOf(it).nextStartedActivityForResult
            shadowOf(it).receiveResult(pedida.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(foto)))
        }
        esperar("Fotos: 1")
        pulsar("Enviar")
        esperar("Mensaje enviado.")
        // This log line shows that the text and one JPEG reached the portal for that request.
        esperarRegistro("[mensaje AV-0103] Os mando una foto · 1 JPEG")
    }

    @Test
    fun nuevoAvisoConLaDireccionDelContacto() {
        entrar()
        esperar("Hola, Ana")
        pulsar("Menú")
        pulsar("Nuevo aviso")
        esperar("Calle Mayor 12, 3º B")
        pulsar("Desatasco")
        escribir("Cuéntanos el problema", "Se atasca la ducha")
        pulsar("Enviar aviso")
        esperar("Hemos recibido tu aviso AV-1001")
        esperar("Se atasca la ducha")
    }

    @Test
    fun unaFotoSeAbreEnElVisor() {
        abrirAviso("Fuga en el fregadero")
        ui.onNode(hasContentDescription("Foto del aviso")).performClick()
        ui.onNode(hasText("Foto")).assertExists()
        // The logged GET for photo 1 of request 101 shows the viewer fetched the image from the
        // portal.
        esperarRegistro("GET admin.servicio-tecnico.example/api/portal/avisos/101/fotos/1 200")
    }
}
