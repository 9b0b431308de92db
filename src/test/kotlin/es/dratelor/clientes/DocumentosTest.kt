/*
 * Checks the document screens reached from quotes and the menu: a quote PDF, the job history
 * linking to its invoice, the offers, and the privacy page with its way back.
 */
package es.dratelor.clientes

import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performClick
import org.junit.Test

class DocumentosTest : PruebaApp() {
    /**
     * Logs in, waits for the home screen and opens the named menu entry.
     */
    private fun abrirDelMenu(entrada: String) {
        entrar()
        esperar("Hola, Ana")
        pulsar("Menú")
        pulsar(entrada)
    }

    @Test
    fun elPdfDeUnPresupuestoMuestraSusPaginas() {
        entrar()
        esperar("Hola, Ana")
        pulsar("Presupuestos")
        // Several quotes show Ver PDF, so the first is clicked directly. pulsar uses onNode and
        // needs a single match.
        ui.onAllNodes(hasText("Ver PDF"))[0].performClick()
        esperar("Presupuesto P-0031")
        ui.waitUntil(30_000) { ui.onAllNodes(hasContentDescription("Página del documento")).fetchSemanticsNodes().size == 1 }
    }

    @Test
    fun elHistorialAbreLaFacturaDeCadaTrabajo() {
        abrirDelMenu("Historial de trabajos")
        esperar("Trabajo realizado")
        pulsar("· Grifo monomando")
        esperar("Factura F-0050")
    }

    @Test
    fun lasOfertasMuestranDescuentoYCodigo() {
        abrirDelMenu("Ofertas")
        esperar("15 %")
        esperar("Código: FRESCO15")
    }

    @Test
    fun laPrivacidadExplicaQueSeGuarda() {
        abrirDelMenu("Privacidad")
        esperar("cookie de tu sesión, cifrada")
        pulsar("‹ Volver")
        esperar("Fuga en el fregadero")
    }
}
