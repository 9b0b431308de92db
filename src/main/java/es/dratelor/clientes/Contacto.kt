/*
 * Holds a client's contact details: phone, address, postcode and municipality.
 */
package es.dratelor.clientes

data class Contacto(val telefono: String, val direccion: String, val cp: String, val municipio: String)
