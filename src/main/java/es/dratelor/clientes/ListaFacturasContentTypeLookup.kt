/*
 * Adapts a per-item content-type function to index lookup; a null type passes through unchanged.
 */
package es.dratelor.clientes

/** Tipo de contenido del elemento en la posición indicada. */
internal class ListaFacturasContentTypeLookup(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) :
    (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
