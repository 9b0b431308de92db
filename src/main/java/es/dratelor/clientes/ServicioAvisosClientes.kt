/*
 * Handles incoming notifications for the client area. It sends the token to the server only when a
 * session cookie exists. Any received notice updates Refresco.pedido.
 */
package es.dratelor.clientes

import es.dratelor.comun.ServicioAvisos
import kotlinx.coroutines.runBlocking

/**
 * Avisos del área de clientes: registra el token si hay cookie de sesión
 * y pide refrescar las listas al recibir un aviso.
 */
class ServicioAvisosClientes : ServicioAvisos() {

    override fun registrar(token: String) {
        val api = Api(this)
        // runBlocking holds the calling thread until the registration call returns.
        if (api.hayCookie) runBlocking { api.registrarAvisos(token) }
    }

    override fun alRecibir(destino: String) {
        // Que las listas se refresquen solas.
        Refresco.pedido.value = System.currentTimeMillis()
    }
}
