/*
 * Stateless singleton, so one shared instance serves every quote list.
 */
package es.dratelor.clientes

/** Tipo de contenido por defecto: null para cualquier elemento. */
internal object ListaPresupuestosNullKey : (Any?) -> Any? {
    override fun invoke(p1: Any?): Any? = null
}
