/*
 * Covers the password flows: a forgotten password, the reset link, a temporary password that must
 * be replaced before entering, and a change from the menu that holds at the next login. The reset
 * link is read from registro, where the portal prints it.
 */
package es.dratelor.clientes

import android.content.Intent
import android.net.Uri
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertFalse
import org.junit.Test

class ClavesTest : PruebaApp() {
    @Test
    fun olvidarLaClaveMuestraElMensajeDelPortal() {
        arrancar()
        esperar("Área de clientes")
        escribir("Usuario", "ana@example.com")
        pulsar("He olvidado mi contraseña")
        esperar("te hemos enviado un correo")
        esperarRegistro("#recuperar=")
    }

    @Test
    fun elEnlaceDeRecuperacionPideDosVecesLaClaveYEntra() {
        // Requests the reset through Api directly, without the UI, so the link is in the log
        // before the app is launched.
        runBlocking { Api(contexto).recuperar("ana@example.com") }
        esperarRegistro("#recuperar=")
        // Takes the first link whose token after #recuperar= is 64 lowercase hex digits. The !!
        // fails the test if none matched.
        val enlace = Regex("https://\\S+#recuperar=[0-9a-f]{64}").find(registro)!!.value
        // setClass routes the VIEW intent to MainActivity, as when the link is opened from outside
        // the app.
        arrancar(Intent(Intent.ACTION_VIEW, Uri.parse(enlace)).setClass(contexto, MainActivity::class.java))
        esperar("Nueva contraseña")
        escribir("Contraseña nueva", "nueva-clave-123")
        escribir("Repite la contraseña nueva", "nueva-clave-124")
        pulsar("Guardar contraseña")
        esperar("no coinciden")
        // Mismatched passwords must be refused before any request, so no restablecer call may
        // reach the portal.
        assertFalse(registro.contains("restablecer"))
        escribir("Repite la contraseña nueva", "nueva-clave-123")
        pulsar("Guardar contraseña")
        esperar("Hola, Ana")
    }

    @Test
    fun laClaveTemporalSeCambiaAntesDeEntrar() {
        entrar("temporal@example.com", "Temporal2026")
        esperar("Elige tu contraseña")
        escribir("Contraseña nueva", "corta")
        escribir("Repite la contraseña nueva", "corta")
        pulsar("Guardar contraseña")
        // A five-letter password is refused for length even though both fields match.
        esperar("al menos 10 caracteres")
        escribir("Contraseña nueva", "definitiva-2026")
        escribir("Repite la contraseña nueva", "definitiva-2026")
        pulsar("Guardar contraseña")
        esperar("Hola, Luis")
    }

    @Test
    fun cambiarLaClaveValeEnElSiguienteAcceso() {
        entrar()
        esperar("Hola, Ana")
        pulsar("Menú")
        pulsar("Cambiar contraseña")
        escribir("Contraseña actual", "Clientes2026!")
        escribir("Contraseña nueva", "otra-clave-2027")
        escribir("Repite la contraseña nueva", "otra-clave-2027")
        pulsar("Cambiar contraseña")
        esperar("Contraseña cambiada")
        pulsar("Menú")
        pulsar("Cerrar sesión")
        esperar("Área de clientes")
        escribir("Usuario", "ana@example.com")
        escribir("Contraseña", "otra-clave-2027")
        pulsar("Entrar")
        esperar("Hola, Ana")
    }
}
