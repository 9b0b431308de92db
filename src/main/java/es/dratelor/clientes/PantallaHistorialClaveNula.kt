/*
 * Ignores its argument and yields null for every TrabajoFacturado.
 */
package es.dratelor.clientes

internal object PantallaHistorialClaveNula : Function1<TrabajoFacturado, Any?> {
    override operator fun invoke(t: TrabajoFacturado): Any? = null
}
