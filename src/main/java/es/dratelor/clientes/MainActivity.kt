/*
 * Hosts the Compose screen and hands each link fragment and the destino and elemento extras to the
 * shared Estado view model, on first launch and on later intents.
 */
package es.dratelor.clientes

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.viewModels

class MainActivity : ComponentActivity() {
    /**
     * Obtained through viewModels, so it outlives configuration changes; this is why the launch
     * intent is handled only once.
     */
    private val estado: Estado by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        // En el primer arranque el intent puede traer el fragmento de un enlace
        // y un destino directo con su elemento.
        if (savedInstanceState == null) {
            estado.abrirEnlace(intent?.data?.fragment)
            estado.abrirDestino(intent?.getStringExtra("destino"), intent?.getStringExtra("elemento"))
        }
        setContent { AppClientes(estado) }
    }

    // Un intent que llega mientras la actividad ya está abierta entra por aquí.
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Makes getIntent return this intent from now on.
        setIntent(intent)
        estado.abrirEnlace(intent.data?.fragment)
        estado.abrirDestino(intent.getStringExtra("destino"), intent.getStringExtra("elemento"))
    }
}
