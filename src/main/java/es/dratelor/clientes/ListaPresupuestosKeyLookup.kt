/*
 * Resolves an item's key by index; unlike invoices, the key may be null.
 */
package es.dratelor.clientes

internal class ListaPresupuestosKeyLookup(private val key: (Any?) -> Any?, private val items: List<Any?>) :
    (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
