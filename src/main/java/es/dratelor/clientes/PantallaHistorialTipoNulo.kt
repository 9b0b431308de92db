/*
 * Ignores its argument and yields null for every TrabajoFacturado.
 */
package es.dratelor.clientes

internal object PantallaHistorialTipoNulo : (TrabajoFacturado) -> Any? {
    override operator fun invoke(t: TrabajoFacturado): Any? = null
}
