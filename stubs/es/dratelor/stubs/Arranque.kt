/*
 * The host's launcher for running the app here: starts MainActivity under Robolectric the way
 * Android does (the launcher intent, or -Dintent=<uri> for a link, or -Dintent=destino=X,elemento=Y
 * for the extras), lets it run until idle, and prints the text on screen. -Dpasos gives the user's
 * steps, separated by "|": "Campo=texto" types into the field labelled Campo, ">Texto" taps Texto,
 * "@<intent>" hands the running app a new intent, and "@correo" opens the last reset link that the
 * portal stand-in e-mailed (printed).
 * Run by stubs/entorno.sh (README): mvn test -Dtest=Arranque.
 */
package es.dratelor.stubs

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import es.dratelor.clientes.MainActivity
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows

@RunWith(RobolectricTestRunner::class)
class Arranque {
    @get:Rule
    val ui = createEmptyComposeRule()

    @Test
    fun arrancar() {
        val actividad = Robolectric.buildActivity(MainActivity::class.java, intent(System.getProperty("intent").orEmpty())).setup()
        mostrar("inicio")
        System.getProperty("pasos").orEmpty().split('|').filter { it.isNotBlank() }.forEach { paso ->
            when {
                paso == "@correo" -> actividad.newIntent(intent(ultimoEnlace()))
                paso.startsWith("@") -> actividad.newIntent(intent(paso.drop(1)))
                paso.startsWith(">") ->
                    ui.onNode(hasText(paso.drop(1)) and hasClickAction()).apply { runCatching { performScrollTo() } }.performClick()
                else -> paso.split('=', limit = 2).let { (campo, texto) ->
                    ui.onNode(hasSetTextAction() and hasText(campo)).apply { runCatching { performScrollTo() } }
                        .performTextReplacement(texto)
                }
            }
            mostrar(paso)
        }
    }

    // El intent del lanzador, con un enlace ("https://...") o con extras ("destino=X,elemento=Y").
    private fun intent(dato: String): Intent {
        val contexto = ApplicationProvider.getApplicationContext<android.app.Application>()
        val intent = contexto.packageManager.getLaunchIntentForPackage(contexto.packageName)!!
        when {
            dato.startsWith("destino=") -> dato.split(',').map { it.split('=', limit = 2) }
                .forEach { (k, v) -> intent.putExtra(k, v) }
            dato.isNotEmpty() -> intent.setAction(Intent.ACTION_VIEW).setData(Uri.parse(dato))
        }
        return intent
    }

    // El último enlace de recuperación que el portal ha "enviado por correo" (su salida).
    private fun ultimoEnlace(): String = Regex("https://\\S+#recuperar=[0-9a-f]{64}")
        .findAll(File(System.getProperty("portal.registro")).readText()).last().value

    // Espera a que el texto de la pantalla deje de cambiar y lo imprime.
    private fun mostrar(paso: String) {
        var antes = ""
        var estable = 0
        while (estable < 10) {
            Thread.sleep(200)
            ui.waitForIdle()
            val ahora = ui.onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes().flatMap { textos(it) }.joinToString("\n")
            estable = if (ahora == antes) estable + 1 else 0
            antes = ahora
        }
        println("===== Pantalla tras: $paso =====\n$antes\n")
        val sistema = Shadows.shadowOf(ApplicationProvider.getApplicationContext<android.app.Application>())
        generateSequence { sistema.nextStartedActivity }.forEach { println("(la app abre: $it)\n") }
    }

    private fun textos(n: SemanticsNode): List<String> =
        listOfNotNull(
            n.config.getOrNull(SemanticsProperties.Text)?.joinToString(" "),
            n.config.getOrNull(SemanticsProperties.EditableText)?.let { "[$it]" },
        ) + n.children.flatMap { textos(it) }
}
