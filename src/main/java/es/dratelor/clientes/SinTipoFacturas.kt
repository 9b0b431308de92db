/*
 * Shared function object that returns null for every row item.
 */
package es.dratelor.clientes

// Tipo de contenido por defecto de las filas de facturas: ninguno.
object SinTipoFacturas : (Any) -> Any? {
    override fun invoke(item: Any): Any? = null
}
