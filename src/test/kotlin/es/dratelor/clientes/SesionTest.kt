/*
 * Checks that the app asks the portal for the session before showing the login, and that a wrong
 * password is reported. It also checks that a stored session lets a new launch skip the login, and
 * that logging out ends the session on the portal too.
 */
package es.dratelor.clientes

import org.junit.Assert.assertTrue
import org.junit.Test

class SesionTest : PruebaApp() {
    @Test
    fun arrancaEnElAccesoTrasComprobarLaSesion() {
        arrancar()
        esperar("Área de clientes")
        assertTrue(registro.contains("GET admin.servicio-tecnico.example/api/portal/sesion 200"))
    }

    @Test
    fun unaClaveMalaAvisaYLaBuenaAbreLaCuenta() {
        entrar(clave = "otra-clave-cualquiera")
        esperar("Usuario o contraseña incorrectos.")
        escribir("Contraseña", "Clientes2026!")
        pulsar("Entrar")
        esperar("Hola, Ana")
    }

    @Test
    fun laSesionCifradaSobreviveAUnArranqueNuevo() {
        entrar().also { esperar("Hola, Ana") }.close()
        arrancar()
        esperar("Hola, Ana")
        // A single iniciar-sesion line shows that the second launch reused the stored cookie
        // instead of logging in again.
        assertTrue(registro.count("iniciar-sesion") == 1)
    }

    @Test
    fun salirVuelveAlAccesoYCierraLaSesionDelPortal() {
        entrar()
        esperar("Hola, Ana")
        pulsar("Menú")
        pulsar("Cerrar sesión")
        esperar("Área de clientes")
        esperarRegistro("POST admin.servicio-tecnico.example/api/portal/salir 200")
        arrancar()
        esperar("Área de clientes")
    }
}

/**
 * Splitting on texto gives one piece more than its occurrences, so the result is 0 when texto is
 * absent.
 */
fun CharSequence.count(texto: String) = split(texto).size - 1
