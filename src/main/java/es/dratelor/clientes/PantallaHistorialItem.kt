/*
 * Renders one billing history entry from its index as a clickable Tarjeta; the click asks estado
 * to open a Pantalla.VisorPdf for that invoice, and the body lists date, number, title and each
 * concepto.
 */
package es.dratelor.clientes

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import es.dratelor.comun.SUAVE

/**
 * Item perezoso de la lista de historial: una [Tarjeta] por trabajo
 * facturado que al pulsarse abre el PDF de su factura.
 */
internal class PantallaHistorialItem(
    private val items: List<TrabajoFacturado>,
    private val estado: Estado,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        // Throws IndexOutOfBoundsException when i is outside items, so only indices below
        // items.size may be passed.
        val facturado = items[i]
        // facturaId picks the path while numero names both title and file, e.g. numero F-12 with
        // facturaId 7 opens documentos/facturas/7/pdf as factura-F-12.pdf.
        Tarjeta(
            onClick = {
                estado.abrir(
                    Pantalla.VisorPdf(
                        "Factura ${facturado.numero}",
                        "documentos/facturas/${facturado.facturaId}/pdf",
                        "factura-${facturado.numero}.pdf",
                    ),
                )
            },
            contenido = {
                Text(
                    "${Textos.fecha(facturado.fecha)} · ${facturado.numero}",
                    color = SUAVE,
                    fontSize = 13.sp,
                )
                Text(
                    facturado.titulo.ifEmpty { "Trabajo realizado" },
                    fontWeight = FontWeight.SemiBold,
                    modifier = Modifier.padding(top = 2.dp),
                )
                for (concepto in facturado.conceptos) {
                    // An empty conceptos list shows no lines here.
                    Text("· $concepto", fontSize = 14.sp)
                }
            },
        )
    }
}
