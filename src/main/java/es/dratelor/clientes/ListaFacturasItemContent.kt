/*
 * Draws the invoice at a lazy-list index as a clickable card, passing that invoice and the shared
 * Estado to abrirFactura on click.
 */
package es.dratelor.clientes

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class ListaFacturasItemContent(
    private val items: List<Factura>,
    private val estado: Estado,
    private val documentos: Documentos?,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // Indexing items directly throws for an out-of-range index.
        val factura = items[index]
        Tarjeta(onClick = { VerFactura(estado, factura)() }) { ContenidoFactura(factura, documentos)() }
    }
}
