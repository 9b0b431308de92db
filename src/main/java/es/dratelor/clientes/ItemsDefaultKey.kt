/*
 * Maps a list position to a key by applying the key function to the item at that index.
 */
package es.dratelor.clientes

/** Clave de `items` por posición: la clave del elemento en esa posición. */
class ItemsDefaultKey(
    private val key: (Any?) -> Any,
    private val items: List<*>,
) : (Int) -> Any {
    override fun invoke(posicion: Int): Any {
        // A position outside the list's bounds throws IndexOutOfBoundsException.
        return key(items[posicion])
    }
}
