/*
 * Click action that opens the viewer with the invoice's PDF, using its id for the path and its
 * number for the title and file name.
 */
package es.dratelor.clientes

// Abre el PDF de la factura en el visor.
class VerFactura(
    private val estado: Estado,
    private val factura: Factura,
) : () -> Unit {
    override fun invoke() {
        estado.abrir(Pantalla.VisorPdf(
            titulo = "Factura ${factura.numero}",
            ruta = "documentos/facturas/${factura.id}/pdf",
            archivo = "factura-${factura.numero}.pdf",
        ))
    }
}
