/*
 * Adapts a per-item function into a per-index one by looking up items[i] first.
 */
package es.dratelor.clientes

/** Lambda `key` por índice sobre `items`. */
internal class PantallaHistorialClave(
    private val clave: (TrabajoFacturado) -> Any?,
    private val items: List<TrabajoFacturado>,
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = clave(items[i])
}
