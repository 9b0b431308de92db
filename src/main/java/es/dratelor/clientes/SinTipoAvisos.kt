/*
 * Returns null for any item, so all notice rows share one type.
 */
package es.dratelor.clientes

// Tipo de contenido por defecto de las filas de avisos: ninguno.
object SinTipoAvisos : (Any) -> Any? {
    override fun invoke(item: Any): Any? = null
}
