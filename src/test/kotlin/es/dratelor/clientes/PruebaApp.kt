/*
 * Base of the tests that run the app from its start: a fresh portal stand-in (stubs/portal.js) on a
 * free port for each test, Config.apiUrl pointed at it, and MainActivity launched as Android does.
 */
package es.dratelor.clientes

import android.content.Intent
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import kotlin.concurrent.thread
import org.junit.Rule
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

/**
 * Subclasses get the portal's output log, a compose rule that starts no activity, and helpers that
 * find nodes by their visible text.
 */
@RunWith(RobolectricTestRunner::class)
abstract class PruebaApp {
    /** Lo que el portal escribe en su salida. */
    val registro = StringBuffer()
    /**
     * Set in before(), so each test runs its own node process.
     */
    private lateinit var portal: Process
    /**
     * Holds only the scenarios started through arrancar. after() closes them before the portal
     * process is destroyed.
     */
    private val abiertas = mutableListOf<ActivityScenario<MainActivity>>()

    /**
     * As the rule with order 0 this one wraps the compose rule. The portal is running and
     * Config.apiUrl is set before any activity starts, and it is stopped last.
     */
    @get:Rule(order = 0)
    val arrancarPortal = object : ExternalResource() {
        override fun before() {
            // Robolectric gives each test a new Application; the view-model factory keeps the first.
            ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
                .apply { isAccessible = true }.set(null, null)
            // Port 0 lets the portal take a free port. The certificate and key paths come from
            // system properties.
            portal = ProcessBuilder(
                "node", "stubs/portal.js", "--puerto", "0",
                "--cert", System.getProperty("portal.cert"), "--clave", System.getProperty("portal.clave"),
            ).redirectErrorStream(true).start()
            val lector = portal.inputStream.bufferedReader()
            // The first line printed must end with the port after its last space. It is read on
            // the test thread before the copying thread starts, so it never enters registro.
            val puerto = lector.readLine().substringAfterLast(' ')
            // A daemon thread appends every later line, stderr included, to registro. StringBuffer
            // synchronises those appends with reads from the test thread. runCatching ends the
            // thread quietly if reading fails, as when the process is destroyed.
            thread(isDaemon = true) { runCatching { lector.forEachLine { registro.appendLine(it) } } }
            // Keeps the portal's host name and path and swaps in the port just read.
            Config.apiUrl = "https://admin.servicio-tecnico.example:$puerto/api/portal/"
        }

        override fun after() {
            abiertas.forEach { it.close() }
            portal.destroy()
        }
    }

    /**
     * createEmptyComposeRule launches nothing, so the tests start MainActivity themselves from an
     * intent.
     */
    @get:Rule(order = 1)
    val ui = createEmptyComposeRule()

    val contexto get() = ApplicationProvider.getApplicationContext<android.app.Application>()

    fun lanzador(): Intent = contexto.packageManager.getLaunchIntentForPackage(contexto.packageName)!!

    fun arrancar(intent: Intent = lanzador()): ActivityScenario<MainActivity> =
        ActivityScenario.launch<MainActivity>(intent).also { abiertas += it }

    /**
     * Polls until some node contains texto as a substring. waitUntil throws after segundos
     * seconds, which fails the test.
     */
    fun esperar(texto: String, segundos: Long = 30) =
        ui.waitUntil(segundos * 1000) { ui.onAllNodes(hasText(texto, substring = true)).fetchSemanticsNodes().isNotEmpty() }

    /** Espera dejando correr el hilo principal, para condiciones que no miran la pantalla. */
    fun esperarQue(condicion: () -> Boolean) = ui.waitUntil(30_000) { ShadowLooper.idleMainLooper(); condicion() }

    /**
     * Wraps a timeout in an AssertionError that prints the whole portal log, showing what the
     * portal did receive.
     */
    fun esperarRegistro(texto: String) =
        runCatching { esperarQue { texto in registro } }.getOrElse { throw AssertionError("Falta «$texto» en:\n$registro", it) }

    /**
     * Finds the one editable node whose text includes the label. A failed scroll is ignored,
     * because performScrollTo throws for nodes with no scrollable parent.
     */
    fun escribir(campo: String, texto: String) =
        ui.onNode(hasSetTextAction() and hasText(campo)).apply { runCatching { performScrollTo() } }.performTextReplacement(texto)

    /**
     * Works like escribir for clickable nodes, but hasText here needs the whole text to match, not
     * a substring.
     */
    fun pulsar(texto: String) = ui.onNode(hasText(texto) and hasClickAction()).apply { runCatching { performScrollTo() } }.performClick()

    /**
     * Submits the credentials without waiting for the result, so callers check the greeting or the
     * error themselves.
     */
    fun entrar(usuario: String = "ana@example.com", clave: String = "Clientes2026!"): ActivityScenario<MainActivity> {
        val escenario = arrancar()
        esperar("Área de clientes")
        escribir("Usuario", usuario)
        escribir("Contraseña", clave)
        pulsar("Entrar")
        return escenario
    }
}
