/*
 * Messages shown to the customer. GENERICO is visible only inside this file, while SIN_RED is
 * public.
 */
package es.dratelor.clientes

// Mensajes de error que se muestran al cliente.
private const val GENERICO = "No se ha podido completar la operación. Inténtalo de nuevo en unos minutos."
const val SIN_RED = "No hay conexión con DrateLor. Revisa tu internet e inténtalo de nuevo."
