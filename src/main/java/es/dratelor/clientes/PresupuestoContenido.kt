/*
 * Renders the body of one quote card: header with number and status, optional title, total, dates,
 * a PDF button and, while the quote is still open, reject and accept buttons. Those two buttons
 * act only by storing the quote paired with "rechazado" or "aceptado" in the shared confirmar
 * state, so whatever reads confirmar decides what happens next. Status and openness are both
 * computed against documentos?.hoy, which becomes an empty string when documentos is null.
 */
package es.dratelor.clientes

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import es.dratelor.comun.SUAVE

internal class PresupuestoContenido(
    private val presupuesto: Presupuesto,
    private val documentos: Documentos?,
    private val estado: Estado,
    private val confirmar: MutableState<Pair<Presupuesto, String>?>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        CabeceraTarjeta(presupuesto.numero, Textos.estadoPresupuesto(presupuesto, documentos?.hoy.orEmpty()))
        if (presupuesto.titulo.isNotEmpty()) {
            Text(presupuesto.titulo, fontWeight = FontWeight.SemiBold)
        }
        Text(Textos.euros(presupuesto.totalCents), fontSize = 18.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(top = 4.dp))
        // The valid-until part is appended only when validoHasta is non-empty, giving "Fecha X ·
        // Válido hasta Y"; otherwise the line is just "Fecha X".
        Text(
            "Fecha ${Textos.fecha(presupuesto.fecha)}" +
                if (presupuesto.validoHasta.isNotEmpty()) " · Válido hasta ${Textos.fecha(presupuesto.validoHasta)}" else "",
            fontSize = 13.sp,
            color = SUAVE,
        )
        Spacer(Modifier.height(10.dp))
        // The PDF viewer receives a title, a path built from presupuesto.id and a file name built
        // from numero, so quotes sharing a number still load by id.
        OutlinedButton(
            onClick = {
                estado.abrir(
                    Pantalla.VisorPdf(
                        "Presupuesto ${presupuesto.numero}",
                        "documentos/presupuestos/${presupuesto.id}/pdf",
                        "presupuesto-${presupuesto.numero}.pdf",
                    ),
                )
            },
            modifier = Modifier.fillMaxWidth(),
        ) { Text("Ver PDF") }
        if (Textos.presupuestoAbierto(presupuesto, documentos?.hoy.orEmpty())) {
            Row(
                modifier = Modifier.padding(top = 6.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Both buttons are disabled while estado.ocupado is true, so no new choice can be
                // recorded during busy work.
                OutlinedButton(enabled = !estado.ocupado, onClick = { confirmar.value = presupuesto to "rechazado" }) {
                    Text("Rechazar")
                }
                Button(enabled = !estado.ocupado, onClick = { confirmar.value = presupuesto to "aceptado" }) {
                    Text("Aceptar")
                }
            }
        }
    }
}
