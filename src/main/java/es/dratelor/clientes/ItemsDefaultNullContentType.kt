/*
 * Supplies a content-type function for list items that returns null for every item.
 */
package es.dratelor.clientes

/** Tipo de contenido por defecto de `items`: ninguno. */
object ItemsDefaultNullContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
