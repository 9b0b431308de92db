/*
 * Tones that screens pair with each status label built in Textos.
 */
package es.dratelor.clientes

enum class Tono { POSITIVO, PENDIENTE, MAL, NEUTRO }
