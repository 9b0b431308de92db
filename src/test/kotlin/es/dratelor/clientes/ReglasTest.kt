/*
 * Unit tests of the app's rules with no portal and no UI. They cover password verifiers and
 * checks, invoice and quote states, text formatting, JSON parsing of documents and requests, and
 * the session cookie store. The tests run under Robolectric, which supplies the org.json classes
 * and the application context that AlmacenSesion needs.
 */
package es.dratelor.clientes

import androidx.test.core.app.ApplicationProvider
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ReglasTest {
    @Test
    fun clave() {
        // PBKDF2-HMAC-SHA256 de "Clientes2026!" con la sal de la cuenta sembrada en el portal.
        assertEquals(
            "58841b81cdc96484ffdc867aeba55fc56ad4eb292aed8b4896fbb6ddfb9d3849",
            Clave.verificador("Clientes2026!", "5f1c0a9e3b7d4c2a8e6f1b0d9c3a7e25"),
        )
        // nueva must give a 32-character salt, and verificador must reproduce the same verifier
        // from that password and salt.
        val (sal, verificador) = Clave.nueva("una-clave-larga")
        assertEquals(32, sal.length)
        assertEquals(verificador, Clave.verificador("una-clave-larga", sal))
        // The two arguments also differ here, yet only the length message comes out, so length is
        // checked before equality.
        assertEquals("La contraseña nueva debe tener al menos 10 caracteres.", Clave.errorNueva("corta", "otra"))
        // Only the case of the last letter differs, so the comparison must be case-sensitive.
        assertEquals("Las dos contraseñas nuevas no coinciden.", Clave.errorNueva("una-clave-larga", "una-clave-largA"))
        // null means the new password is accepted.
        assertNull(Clave.errorNueva("una-clave-larga", "una-clave-larga"))
    }

    /**
     * By default the invoice is type F1, in state emitida, due before hoy, with 100 pending. Each
     * case below overrides one of these.
     */
    private fun factura(tipo: String = "F1", estado: String = "emitida", vence: String = "2026-12-10", pendiente: Long = 100) =
        Factura(1, tipo, "F-1", "", "2026-11-10", vence, estado, 500, pendiente)

    @Test
    fun estadosDeFacturasYPresupuestos() {
        val hoy = "2026-12-18"
        // Past its due date with money pending gives Vencida and the bad tone. On the due date
        // itself it is only pending.
        assertEquals("Vencida" to Tono.MAL, Textos.estadoFactura(factura(), hoy))
        assertEquals("Pendiente de pago", Textos.estadoFactura(factura(vence = hoy), hoy).first)
        assertEquals("Pagada", Textos.estadoFactura(factura(pendiente = 0), hoy).first)
        // Type R1 is labelled Rectificativa whatever the dates, and Anulada once its state is
        // anulada.
        assertEquals("Rectificativa", Textos.estadoFactura(factura(tipo = "R1"), hoy).first)
        assertEquals("Anulada", Textos.estadoFactura(factura(tipo = "R1", estado = "anulada"), hoy).first)
        // Three invoices each have 100 pending, yet the total is 100, so only one of them counts.
        val d = Documentos(hoy, "", "", emptyList(), listOf(factura(), factura(tipo = "R1"), factura(estado = "pagada")), emptyList(), emptyList())
        assertEquals(100L, Textos.totalPendiente(d))

        // A sent quote whose validity ends on hoy is still pending that day and Caducado the next.
        val p = Presupuesto(1, "P-1", "", "2026-12-01", "2026-12-18", "enviado", 100)
        assertEquals("Pendiente de respuesta", Textos.estadoPresupuesto(p, hoy).first)
        assertEquals("Caducado", Textos.estadoPresupuesto(p, "2026-12-19").first)
        // An empty validoHasta makes the quote count as not open.
        assertEquals(false, Textos.presupuestoAbierto(p.copy(validoHasta = ""), hoy))
    }

    @Test
    fun avisosYFormatos() {
        assertEquals(true, Textos.puedeAnular("programado"))
        assertEquals(false, Textos.puedeAnular("en_curso"))
        assertEquals(false, Textos.puedeEscribir("cancelado"))
        // An event from oficina gets a sender prefix. A cita event with empty text reads as a
        // cancelled appointment.
        assertEquals("DrateLor: Hola", Textos.evento(Evento("nota", "Hola", 0, "oficina")))
        assertEquals("Cita anulada", Textos.evento(Evento("cita", "", 0)))
        // Amounts are in cents. 123450 gives 1.234,50, with a dot for thousands, a comma for
        // decimals and a no-break space before the euro sign.
        assertEquals("1.234,50\u00a0€", Textos.euros(123450))
        assertEquals("22/12/2026 a las 09:30", Textos.cita("2026-12-22T09:30"))
        // A date string too short to parse gives an empty string rather than an error.
        assertEquals("", Textos.fecha("2026"))
        // fechaHora takes seconds since the epoch.
        assertEquals("18/12/2026 10:00", Textos.fechaHora(1797584400))
        // 135 minutes is 2 h and 15 min, while a whole hour leaves out the minutes part.
        assertEquals("2 h 15 min", Textos.duracion(135))
        assertEquals("1 h", Textos.duracion(60))
        // The token after recuperar= must be exactly 64 lowercase hex digits. Uppercase or null
        // input gives null.
        assertEquals("a".repeat(64), Textos.tokenRecuperacion("recuperar=" + "a".repeat(64)))
        assertNull(Textos.tokenRecuperacion("recuperar=" + "A".repeat(64)))
        assertNull(Textos.tokenRecuperacion(null))
    }

    @Test
    fun documentosDesdeJson() {
        // Missing keys get defaults: absent strings and lists become empty, and a JSON null numero
        // becomes an empty string.
        val d = Documentos.de(JSONObject("""{"hoy":"2026-12-18","presupuestos":[
            {"id":3,"numero":null,"con_desistimiento":true,"texto_inicio_anticipado":"Antes"},
            {"id":4,"texto_inicio_anticipado":"No se lee"}],
            "trabajos":[{"factura_id":7,"conceptos":["a","b"]}]}"""))
        assertEquals("", d.iban)
        assertEquals("", d.presupuestos[0].numero)
        assertEquals("Antes", d.presupuestos[0].textoInicioAnticipado)
        // The second quote has the early-start text but no con_desistimiento, and the test expects
        // that text to come out empty.
        assertEquals("", d.presupuestos[1].textoInicioAnticipado)
        assertEquals(listOf("a", "b"), d.trabajos[0].conceptos)
        assertEquals(emptyList<Factura>(), d.facturas)
    }

    @Test
    fun avisosDesdeJson() {
        // urgente given as 1 reads as true, and parte null reads as no work report.
        val a = Avisos.de(JSONObject("""{"avisos":[{"id":9,"urgente":1,"fotos":[5,6],"parte":null},
            {"id":10,"parte":{"minutos":30,"materiales":[{"descripcion":"Tubo","cantidad":2},{"descripcion":"Cinta"},{"cantidad":1.5}]}}]}"""))
        assertEquals("", a.contacto.municipio)
        assertEquals(true, a.avisos[0].urgente)
        assertEquals(listOf(5L, 6L), a.avisos[0].fotos)
        assertNull(a.avisos[0].parte)
        // Quantities become text: 2 gives "2", a missing cantidad gives "1", and 1.5 gives "1,5"
        // with a decimal comma.
        assertEquals(listOf("2", "1", "1,5"), a.avisos[1].parte!!.materiales.map { it.cantidad })
    }

    @Test
    fun laCookieSeGuardaCifradaYSeLeeEnOtraInstancia() {
        val contexto = ApplicationProvider.getApplicationContext<android.app.Application>()
        // Each step uses a fresh AlmacenSesion, so the value must come back from the preferences,
        // not from a field.
        AlmacenSesion(contexto).guardar("pr_portal=secreta")
        val guardada = contexto.getSharedPreferences("sesion", 0).getString("cookie", null)!!
        // The stored preference must not hold the cookie's value in clear.
        assertEquals(false, guardada.contains("secreta"))
        assertEquals("pr_portal=secreta", AlmacenSesion(contexto).leer())
        // Saving null removes the cookie, so a later leer gives null.
        AlmacenSesion(contexto).guardar(null)
        assertNull(AlmacenSesion(contexto).leer())
    }
}
