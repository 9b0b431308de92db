/*
 * Adapts a per-notice key selector to LazyColumn's index-based key parameter.
 */
package es.dratelor.clientes

// Clave de la fila en la posición dada de la lista de avisos.
class ClaveAvisos(private val clave: (Aviso) -> Any, private val avisos: List<Aviso>) :
    (Int) -> Any {
    override fun invoke(index: Int): Any = clave(avisos[index])
}
