/*
 * One shared instance; its argument is never inspected.
 */
package es.dratelor.clientes

/** Lambda constante que devuelve siempre `null`. */
internal object PantallaOfertasTipoNulo : (Oferta) -> Any? {
    override operator fun invoke(o: Oferta): Any? = null
}
