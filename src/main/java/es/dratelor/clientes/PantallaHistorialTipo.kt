/*
 * Maps an index to whatever tipo returns for the item at that position.
 */
package es.dratelor.clientes

/** Lambda `contentType` por índice sobre `items`. */
internal class PantallaHistorialTipo(
    private val tipo: (TrabajoFacturado) -> Any?,
    private val items: List<TrabajoFacturado>,
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = tipo(items[i])
}
