/*
 * Turns state codes and raw values into the Spanish texts the screens show. It covers the
 * complaint-form notice, labels paired with a Tono for notice, invoice and quote states, per-state
 * permission checks, and formatting of money, dates and durations. Every function is stateless.
 * The due and expiry checks take today from the caller as an ISO string and compare it as text, so
 * both values must use the AAAA-MM-DD form.
 */
package es.dratelor.clientes

import java.text.NumberFormat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * Textos y formatos que muestran las pantallas del portal.
 */
object Textos {
    // ---- Avisos ----------------------------------------------------------

    const val LEYENDA_HOJAS_RECLAMACIONES =
        "Existen hojas de reclamaciones a disposición del consumidor."

    /**
     * Only non-blank channels are offered: phone 600 with a blank email adds " o solicítalas
     * llamando al 600", and with both blank that clause is dropped.
     */
    fun hojasReclamaciones(telefono: String, email: String): String {
        val maneras = listOfNotNull(
            telefono.takeIf { it.isNotBlank() }?.let { "llamando al $it" },
            email.takeIf { it.isNotBlank() }?.let { "escribiendo a $it" },
        )
        val como = if (maneras.isEmpty()) "" else " o solicítalas " + maneras.joinToString(" o ")
        return "$LEYENDA_HOJAS_RECLAMACIONES Pídeselas al técnico durante el servicio$como y te las facilitamos."
    }

    // ---- Estados ---------------------------------------------------------

    // Etiqueta y tono de cada estado de aviso; un estado desconocido se
    // muestra tal cual.
    fun estadoAviso(e: String): Pair<String, Tono> = when (e) {
        "solicitado" -> "Recibido" to Tono.PENDIENTE
        "programado" -> "Cita programada" to Tono.PENDIENTE
        "en_camino" -> "Vamos de camino" to Tono.POSITIVO
        "en_curso" -> "Trabajando" to Tono.POSITIVO
        "terminado", "cerrado" -> "Terminado" to Tono.POSITIVO
        "cancelado" -> "Cancelado" to Tono.NEUTRO
        else -> e to Tono.NEUTRO
    }

    // Un aviso sigue activo mientras no esté terminado, cerrado ni cancelado.
    fun avisoActivo(e: String): Boolean = e !in setOf("terminado", "cerrado", "cancelado")

    // Solo un aviso cancelado deja de admitir mensajes del cliente.
    fun puedeEscribir(e: String): Boolean = e != "cancelado"

    /**
     * An appointment can be requested only while the notice is programado.
     */
    fun puedePedirCita(e: String): Boolean = e == "programado"

    /**
     * Cancelling is accepted only in solicitado and programado; every other state, including
     * unknown ones, refuses it.
     */
    fun puedeAnular(e: String): Boolean = e == "solicitado" || e == "programado"

    // Texto de una entrada del historial de un aviso.
    fun evento(e: Evento): String = when (e.tipo) {
        "creado" -> "Aviso recibido"
        "nota" -> (if (e.autor == "oficina") "DrateLor" else "Tú") + ": " + e.detalle
        "cita" -> if (e.detalle.isNotEmpty())
            "Cita: " + cita(e.detalle)
        else "Cita anulada"
        else -> estadoAviso(e.detalle).first
    }

    // ---- Dinero, fechas, duración ----------------------------------------

    // Una factura con saldo pendiente y ya vencida se marca como «Vencida».
    fun estadoFactura(f: Factura, hoy: String): Pair<String, Tono> {
        // A tipo beginning with R marks a rectifying invoice, the same test totalPendiente uses to
        // leave them out.
        val rectificativa = f.tipo.startsWith("R")
        // Branch order matters: anulada wins over rectificativa, which wins over any balance, so a
        // rectifying invoice with 500 cents pending still reads Rectificativa.
        return when {
            f.estado == "anulada" -> "Anulada" to Tono.NEUTRO
            rectificativa -> "Rectificativa" to Tono.NEUTRO
            // El saldo pendiente decide entre vencida, pendiente y pagada.
            f.pendienteCents > 0 && f.vencimiento.isNotEmpty() && f.vencimiento < hoy ->
                "Vencida" to Tono.MAL
            // Reached when there is a balance but the due date is empty, today or later.
            f.pendienteCents > 0 -> "Pendiente de pago" to Tono.PENDIENTE
            else -> "Pagada" to Tono.POSITIVO
        }
    }

    // Suma lo pendiente de las facturas emitidas que no son rectificativas.
    fun totalPendiente(d: Documentos) = d.facturas
        .filter { it.estado == "emitida" && !it.tipo.startsWith("R") }
        .sumOf { it.pendienteCents }

    // ¿Sigue el presupuesto esperando respuesta? Solo si está enviado y
    // tiene una validez que llega hasta hoy (fechas ISO comparadas como texto).
    fun presupuestoAbierto(p: Presupuesto, hoy: String): Boolean =
        p.estado == "enviado" && p.validoHasta.isNotEmpty() && p.validoHasta >= hoy

    /**
     * Expiry is tested before the plain enviado case, so a sent quote past validoHasta shows
     * Caducado, and an empty validoHasta never expires, matching presupuestoAbierto.
     */
    fun estadoPresupuesto(p: Presupuesto, hoy: String): Pair<String, Tono> = when {
        p.estado == "enviado" && p.validoHasta.isNotEmpty() && p.validoHasta < hoy ->
            "Caducado" to Tono.NEUTRO
        p.estado == "enviado" -> "Pendiente de respuesta" to Tono.PENDIENTE
        p.estado == "aceptado" -> "Aceptado" to Tono.POSITIVO
        p.estado == "rechazado" -> "Rechazado" to Tono.NEUTRO
        p.estado == "facturado" -> "Facturado" to Tono.POSITIVO
        else -> p.estado to Tono.NEUTRO
    }

    /**
     * Dividing by 100.0 turns 12345 cents into 123,45 € in Spanish currency style; a new formatter
     * is built on every call.
     */
    fun euros(cents: Long): String =
        NumberFormat.getCurrencyInstance(Locale.forLanguageTag("es-ES"))
            .format(cents / 100.0)

    // Convierte el inicio AAAA-MM-DD de una fecha ISO en DD/MM/AAAA.
    fun fecha(iso: String): String =
        if (iso.length < 10) "" else iso.substring(0, 10).split("-").reversed().joinToString("/")

    /**
     * Inputs of 16 or more characters add the time from positions 11 to 15, so a value containing
     * T09:30 gives the date plus " a las 09:30"; shorter inputs give only what fecha returns.
     */
    fun cita(iso: String): String =
        if (iso.length < 16) fecha(iso) else "${fecha(iso)} a las ${iso.substring(11, 16)}"

    // Fecha y hora de Madrid a partir de segundos Unix.
    fun fechaHora(segundos: Long): String = SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.forLanguageTag("es-ES"))
        .apply { timeZone = TimeZone.getTimeZone("Europe/Madrid") }
        .format(Date(segundos * 1000))

    /**
     * Whole hours and leftover minutes, each dropped when zero: 135 gives "2 h 15 min", 60 gives
     * "1 h" and 0 gives an empty string.
     */
    fun duracion(minutos: Long): String {
        val h = minutos / 60
        val m = minutos % 60
        return listOfNotNull(if (h > 0) "$h h" else null, if (m > 0) "$m min" else null).joinToString(" ")
    }

    // Extrae el token de un fragmento «recuperar=<64 hexadecimales>»;
    // null si el fragmento no encaja.
    fun tokenRecuperacion(fragmento: String?): String? =
        Regex("""^recuperar=([a-f0-9]{64})$""").find(fragmento.orEmpty())?.groupValues?.get(1)
}
