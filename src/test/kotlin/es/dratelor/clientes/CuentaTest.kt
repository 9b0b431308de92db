/*
 * Checks the account tabs for requests, quotes and invoices, accepting and rejecting a quote, and
 * opening an invoice PDF. It also checks how intents carrying a link or destino/elemento extras
 * choose the screen, both at launch before login and when delivered to a running activity. Reloads
 * are counted by the list lines the portal logs.
 */
package es.dratelor.clientes

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.performClick
import org.junit.Test
import org.robolectric.Robolectric

class CuentaTest : PruebaApp() {
    @Test
    fun lasPestanasMuestranAvisosPresupuestosYFacturas() {
        entrar()
        esperar("Fuga en el fregadero")
        pulsar("Presupuestos")
        esperar("Pendiente de respuesta")
        esperar("Caducado")
        pulsar("Facturas")
        esperar("Pendiente de pago: 205,70")
        esperar("Vencida")
        esperar("Rectificativa")
        esperar("ES12 3456 7890 1234 5678 9012")
        // Counts how often the request list has been served so far. Each later reload can then be
        // checked as exactly one more.
        val cargas = registro.count("portal/avisos 200")
        pulsar("Actualizar")
        // The Actualizar tap must cause exactly one more load.
        esperarQue { registro.count("portal/avisos 200") == cargas + 1 }
        // The portal logs before the app has read the reply; a request while loading is ignored.
        ui.waitUntil(30_000) { ui.onAllNodes(hasText("Actualizar") and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
        // Setting the shared signal to a new value is the second way to ask for a reload. The
        // current time makes it differ from the previous value.
        Refresco.pedido.value = System.currentTimeMillis()
        // Two loads more than the first count prove that both the button and the signal triggered
        // a fetch.
        esperarQue { registro.count("portal/avisos 200") == cargas + 2 }
    }

    @Test
    fun aceptarUnPresupuestoConInicioAnticipado() {
        entrar()
        esperar("Hola, Ana")
        pulsar("Presupuestos")
        pulsar("Aceptar")
        esperar("¿Aceptar el presupuesto?")
        // onNode fails unless exactly one toggleable node exists. That node is the early-start
        // option, which the log line below confirms.
        ui.onNode(isToggleable()).performClick()
        pulsar("Sí, aceptar")
        esperar("Has aceptado el presupuesto P-0031")
        esperarRegistro("[presupuesto P-0031] aceptado con inicio anticipado")
        esperar("Aceptado")
    }

    @Test
    fun rechazarUnPresupuesto() {
        entrar()
        esperar("Hola, Ana")
        pulsar("Presupuestos")
        pulsar("Rechazar")
        pulsar("Sí, rechazar")
        esperar("Has rechazado el presupuesto P-0031")
        esperarRegistro("[presupuesto P-0031] rechazado")
    }

    @Test
    fun unaFacturaAbreSuPdf() {
        entrar()
        esperar("Hola, Ana")
        pulsar("Facturas")
        pulsar("F-0050")
        esperar("Factura F-0050")
        // Waits until exactly one rendered page is on screen.
        ui.waitUntil(30_000) { ui.onAllNodes(hasContentDescription("Página del documento")).fetchSemanticsNodes().size == 1 }
        esperarRegistro("documentos/facturas/50/pdf 200")
    }

    @Test
    fun unAvisoNotificadoSeAbreTrasEntrar() {
        // The extras ride on the launcher intent before any session exists, and after login the
        // app must open request 102 directly.
        arrancar(lanzador().putExtra("destino", "avisos").putExtra("elemento", "102"))
        esperar("Área de clientes")
        escribir("Usuario", "ana@example.com")
        escribir("Contraseña", "Clientes2026!")
        pulsar("Entrar")
        esperar("Aviso AV-0102")
    }

    @Test
    fun unIntentNuevoLlevaAAvisosOAlAvisoNombrado() {
        // Built with buildActivity rather than arrancar so that newIntent can reach the same
        // running activity. Because it is not added to abiertas, the test tears it down itself at
        // the end.
        val actividad = Robolectric.buildActivity(MainActivity::class.java, lanzador()).setup()
        esperar("Área de clientes")
        escribir("Usuario", "ana@example.com")
        escribir("Contraseña", "Clientes2026!")
        pulsar("Entrar")
        esperar("Hola, Ana")
        pulsar("Facturas")
        // A link ending in #mis-avisos must move from the invoices tab back to the request list.
        actividad.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("https://servicio-tecnico.example/clientes/#mis-avisos")))
        esperar("Fuga en el fregadero")
        actividad.newIntent(lanzador().putExtra("destino", "avisos").putExtra("elemento", "103"))
        esperar("Aviso AV-0103")
        actividad.pause().stop().destroy()
    }
}
