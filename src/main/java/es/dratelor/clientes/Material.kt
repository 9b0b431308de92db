/*
 * Holds one material line, with its description and its quantity kept as text.
 */
package es.dratelor.clientes

data class Material(val descripcion: String, val cantidad: String)
