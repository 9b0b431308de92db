package es.dratelor.clientes

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.onNodeWithText
import org.junit.Assert.assertTrue
import org.junit.Test

class SesionTest : PruebaApp() {
    @Test
    fun arrancaEnElAccesoTrasComprobarLaSesion() {
        arrancar()
        esperar("Área de clientes")
        ui.onNodeWithText("Entrar").assertIsDisplayed()
        assertTrue(registro.contains("GET admin.servicio-tecnico.example/api/portal/sesion 200"))
    }
}
