/*
 * Adapts a per-notice content-type selector to the index-based contentType lambda LazyColumn
 * expects.
 */
package es.dratelor.clientes

// Tipo de contenido de la fila en la posición dada de la lista de avisos.
class TipoAvisos(private val tipo: (Aviso) -> Any?, private val avisos: List<Aviso>) :
    (Int) -> Any? {
    override fun invoke(index: Int): Any? = tipo(avisos[index])
}
