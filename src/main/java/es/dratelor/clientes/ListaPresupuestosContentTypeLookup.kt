/*
 * Resolves an item's content type by index through the supplied function.
 */
package es.dratelor.clientes

internal class ListaPresupuestosContentTypeLookup(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
