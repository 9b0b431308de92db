/*
 * Composable body of an invoice card. It shows a header with number and status, an optional title
 * and the total in bold. An amber pending line appears when the pending amount is above zero, then
 * the issue date with an optional due date.
 */
package es.dratelor.clientes

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import es.dratelor.comun.AMBAR
import es.dratelor.comun.SUAVE

internal class ContenidoFactura(private val factura: Factura, private val documentos: Documentos?) :
    @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // documentos may be null; then estadoFactura receives an empty string as today.
        CabeceraTarjeta(factura.numero, Textos.estadoFactura(factura, documentos?.hoy ?: ""))
        if (factura.titulo.isNotEmpty()) Text(factura.titulo, fontWeight = FontWeight.SemiBold)
        Text(
            Textos.euros(factura.totalCents),
            fontSize = 18.sp,
            fontWeight = FontWeight.Bold,
            modifier = Modifier.padding(top = 4.dp),
        )
        // Las pendientes de cobro llevan el pendiente a la vista.
        if (factura.pendienteCents > 0) {
            Text("Pendiente ${Textos.euros(factura.pendienteCents)}", fontSize = 13.sp, color = AMBAR)
        }
        // The due date is appended only when it is set and the invoice type does not start with R.
        // For example, tipo "R1" with a due date shows just the issue date.
        val vencimiento = if (factura.vencimiento.isNotEmpty() && !factura.tipo.startsWith("R"))
            " \u00b7 Vence ${Textos.fecha(factura.vencimiento)}" else ""
        Text(
            "Emitida ${Textos.fecha(factura.fecha)}$vencimiento",
            fontSize = 13.sp,
            color = SUAVE,
        )
    }
}
