/*
 * Stateless singleton, so one shared instance serves every quote list.
 */
package es.dratelor.clientes

/** Tipo de contenido por defecto: null para cualquier elemento. */
internal object ListaPresupuestosNullContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
