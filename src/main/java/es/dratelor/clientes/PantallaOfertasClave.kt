/*
 * Turns a per-Oferta key function into an index-based one via items[i].
 */
package es.dratelor.clientes

/** Lambda `key` por índice sobre `items`. */
internal class PantallaOfertasClave(
    private val clave: (Oferta) -> Any?,
    private val items: List<Oferta>,
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = clave(items[i])
}
