/*
 * Maps a list position to the content type of the item at that index; an out-of-range position
 * throws.
 */
package es.dratelor.clientes

/** Tipo de contenido de `items` por posición: el del elemento en esa posición. */
class ItemsDefaultContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<*>,
) : (Int) -> Any? {
    override fun invoke(posicion: Int): Any? = contentType(items[posicion])
}
