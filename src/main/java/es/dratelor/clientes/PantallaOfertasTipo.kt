/*
 * Same index-to-item lookup as the key adapter, but feeding tipo.
 */
package es.dratelor.clientes

/** Lambda `contentType` por índice sobre `items`. */
internal class PantallaOfertasTipo(
    private val tipo: (Oferta) -> Any?,
    private val items: List<Oferta>,
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = tipo(items[i])
}
