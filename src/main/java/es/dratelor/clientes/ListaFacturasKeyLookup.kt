/*
 * Adapts a per-item key function to index lookup; an out-of-range index throws.
 */
package es.dratelor.clientes

/** Clave del elemento en la posición indicada. */
internal class ListaFacturasKeyLookup(private val key: (Any?) -> Any, private val items: List<Any?>) :
    (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
