/*
 * The host's launcher for running the app here: starts MainActivity under Robolectric the way
 * Android does (the launcher intent, or -Dintent=<uri> for a link, or -Dintent=destino=X,elemento=Y
 * for the extras), lets it run until idle, and prints the text on screen. -Dpasos gives the user's
 * steps, separated by "|": "Campo=texto" types into the field labelled Campo, ">Texto" taps Texto.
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
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import es.dratelor.clientes.MainActivity
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class Arranque {
    @get:Rule
    val ui = createEmptyComposeRule()

    @Test
    fun arrancar() {
        val contexto = ApplicationProvider.getApplicationContext<android.app.Application>()
        val intent = contexto.packageManager.getLaunchIntentForPackage(contexto.packageName)!!
        val dato = System.getProperty("intent").orEmpty()
        when {
            dato.startsWith("destino=") -> dato.split(',').map { it.split('=', limit = 2) }
                .forEach { (k, v) -> intent.putExtra(k, v) }
            dato.isNotEmpty() -> intent.setAction(Intent.ACTION_VIEW).setData(Uri.parse(dato))
        }
        ActivityScenario.launch<MainActivity>(intent)
        mostrar("inicio")
        System.getProperty("pasos").orEmpty().split('|').filter { it.isNotBlank() }.forEach { paso ->
            if (paso.startsWith(">")) {
                ui.onNode(hasText(paso.drop(1)) and hasClickAction()).apply { runCatching { performScrollTo() } }.performClick()
            } else paso.split('=', limit = 2).let { (campo, texto) ->
                ui.onNode(hasSetTextAction() and hasText(campo)).apply { runCatching { performScrollTo() } }
                    .performTextReplacement(texto)
            }
            mostrar(paso)
        }
    }

    // Espera a que el texto de la pantalla deje de cambiar y lo imprime.
    private fun mostrar(paso: String) {
        var antes = ""
        var estable = 0
        while (estable < 10) {
            Thread.sleep(200)
            ui.waitForIdle()
            val ahora = textos(ui.onRoot(useUnmergedTree = true).fetchSemanticsNode()).joinToString("\n")
            estable = if (ahora == antes) estable + 1 else 0
            antes = ahora
        }
        println("===== Pantalla tras: $paso =====\n$antes\n")
    }

    private fun textos(n: SemanticsNode): List<String> =
        listOfNotNull(
            n.config.getOrNull(SemanticsProperties.Text)?.joinToString(" "),
            n.config.getOrNull(SemanticsProperties.EditableText)?.let { "[$it]" },
        ) + n.children.flatMap { textos(it) }
}
