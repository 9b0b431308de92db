/*
 * The app's Compose root: the screen of estado.raiz, and in the account the top of estado.pila above
 * the tabs; messages in a Snackbar through mostrarAviso, and the back key through estado.atras.
 * Holds the login and password screens and the account with its three tabs.
 */
package es.dratelor.clientes

import android.Manifest
import android.content.Intent
import android.net.Uri
import android.os.Build
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import es.dratelor.comun.AMBAR
import es.dratelor.comun.NARANJA
import es.dratelor.comun.SUAVE
import kotlinx.coroutines.launch

@Composable
fun AppClientes(estado: Estado) {
    val mensajes = remember { SnackbarHostState() }
    LaunchedEffect(estado.aviso) { mostrarAviso(estado, mensajes) }
    BackHandler(enabled = estado.pila.isNotEmpty()) { estado.atras() }
    // Desde Android 13 los avisos necesitan permiso; se pide al abrir la cuenta.
    val permiso = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {}
    LaunchedEffect(estado.raiz == Raiz.Cuenta) {
        if (estado.raiz == Raiz.Cuenta && Build.VERSION.SDK_INT >= 33) permiso.launch(Manifest.permission.POST_NOTIFICATIONS)
    }
    MaterialTheme(colorScheme = lightColorScheme(primary = NARANJA)) {
        Scaffold(snackbarHost = { SnackbarHost(mensajes) }) { margen ->
            Box(Modifier.fillMaxSize().padding(margen)) {
                when (val raiz = estado.raiz) {
                    Raiz.Cargando -> CircularProgressIndicator(Modifier.align(Alignment.Center))
                    is Raiz.Acceso -> PantallaAcceso(estado, raiz)
                    Raiz.ClaveTemporal -> Formulario("Elige tu contraseña") {
                        Text("Tu contraseña es temporal: elige una nueva para entrar.")
                        ClaveNueva(estado, "Guardar contraseña") { nueva -> estado.elegirClave(nueva) }
                    }
                    is Raiz.Restablecer -> Formulario("Nueva contraseña") {
                        ClaveNueva(estado, "Guardar contraseña") { nueva -> estado.restablecer(raiz.token, nueva) }
                        TextButton({ estado.volverAlAcceso() }) { Text("Volver al acceso") }
                    }
                    Raiz.Cuenta -> when (val p = estado.pila.lastOrNull()) {
                        null -> PantallaCuenta(estado)
                        else -> PantallaDe(estado, p)
                    }
                }
            }
        }
    }
}

/** Columna desplazable con título, para los formularios. */
@Composable
fun Formulario(titulo: String, contenido: @Composable ColumnScope.() -> Unit) {
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text(titulo, fontSize = 24.sp, fontWeight = FontWeight.Bold)
        contenido()
    }
}

@Composable
fun Campo(etiqueta: String, valor: String, clave: Boolean = false, lineas: Int = 1, cambiar: (String) -> Unit) {
    OutlinedTextField(
        valor, cambiar, Modifier.fillMaxWidth(),
        label = { Text(etiqueta) },
        singleLine = lineas == 1,
        minLines = lineas,
        visualTransformation = if (clave) PasswordVisualTransformation() else VisualTransformation.None,
        keyboardOptions = if (clave) KeyboardOptions(keyboardType = KeyboardType.Password) else KeyboardOptions.Default,
    )
}

@Composable
private fun PantallaAcceso(estado: Estado, acceso: Raiz.Acceso) {
    var usuario by rememberSaveable { mutableStateOf("") }
    var clave by remember { mutableStateOf("") }
    Formulario("Área de clientes") {
        acceso.mensaje?.let { Text(it, color = if (acceso.error) MaterialTheme.colorScheme.error else Color.Unspecified) }
        Campo("Usuario", usuario) { usuario = it }
        Campo("Contraseña", clave, clave = true) { clave = it }
        Button({ estado.entrar(usuario, clave) }, Modifier.fillMaxWidth(), enabled = !estado.ocupado) { Text("Entrar") }
        TextButton({ estado.recuperar(usuario) }, enabled = !estado.ocupado && usuario.isNotBlank()) {
            Text("He olvidado mi contraseña")
        }
    }
}

/** Contraseña nueva dos veces; Clave.errorNueva decide antes de enviar. */
@Composable
fun ClaveNueva(estado: Estado, boton: String, actual: String? = null, enviar: (String) -> Unit) {
    var nueva by remember { mutableStateOf("") }
    var repetida by remember { mutableStateOf("") }
    var error by remember { mutableStateOf<String?>(null) }
    Campo("Contraseña nueva", nueva, clave = true) { nueva = it }
    Campo("Repite la contraseña nueva", repetida, clave = true) { repetida = it }
    error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
    Button(
        {
            error = if (actual?.isEmpty() == true) "Escribe tu contraseña actual." else Clave.errorNueva(nueva, repetida)
            if (error == null) enviar(nueva)
        },
        Modifier.fillMaxWidth(),
        enabled = !estado.ocupado,
    ) { Text(boton) }
}

@Composable
private fun PantallaCuenta(estado: Estado) {
    val contexto = LocalContext.current
    var menu by remember { mutableStateOf(false) }
    Column(Modifier.fillMaxSize()) {
        Row(Modifier.fillMaxWidth().padding(start = 16.dp), verticalAlignment = Alignment.CenterVertically) {
            Text("Hola, ${estado.nombre}", fontSize = 20.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
            TextButton({ estado.refrescar() }, enabled = !estado.cargando) { Text("Actualizar") }
            Box {
                TextButton({ menu = true }) { Text("Menú") }
                DropdownMenu(menu, { menu = false }) {
                    listOf(
                        "Nuevo aviso" to Pantalla.NuevoAviso,
                        "Historial de trabajos" to Pantalla.Historial,
                        "Ofertas" to Pantalla.Ofertas,
                        "Cambiar contraseña" to Pantalla.CambiarClave,
                        "Privacidad" to Pantalla.Privacidad,
                    ).forEach { (texto, p) -> DropdownMenuItem({ Text(texto) }, { menu = false; estado.abrir(p) }) }
                    DropdownMenuItem({ Text("Llamar al ${Config.TELEFONO_TEXTO}") }, {
                        menu = false
                        contexto.startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:${Config.TELEFONO}")))
                    })
                    DropdownMenuItem({ Text("Escribir a ${Config.EMAIL}") }, {
                        menu = false
                        contexto.startActivity(Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:${Config.EMAIL}")))
                    })
                    DropdownMenuItem({ Text("Cerrar sesión") }, { menu = false; estado.salir() })
                }
            }
        }
        Actualizacion(estado)
        TabRow(estado.pestana) {
            listOf("Avisos", "Presupuestos", "Facturas").forEachIndexed { i, t ->
                Tab(estado.pestana == i, { estado.pestana = i }, text = { Text(t) })
            }
        }
        when (estado.pestana) {
            0 -> ListaAvisos(estado, estado.avisos?.avisos.orEmpty())
            1 -> Presupuestos(estado)
            else -> Facturas(estado)
        }
    }
}

/** Oferta de la versión nueva publicada, si la hay. */
@Composable
private fun Actualizacion(estado: Estado) {
    val version = estado.versionNueva ?: return
    val contexto = LocalContext.current
    val alcance = rememberCoroutineScope()
    val cerrado = remember { mutableStateOf(false) }
    val bajando = remember { mutableStateOf(false) }
    if (cerrado.value) return
    Tarjeta {
        Text("Hay una versión nueva de la app ($version).", fontWeight = FontWeight.SemiBold)
        Button(
            { bajando.value = true; alcance.launch { descargarActualizacion(estado, contexto, cerrado, bajando) } },
            enabled = !bajando.value,
        ) { Text(if (bajando.value) "Descargando…" else "Actualizar la app") }
    }
}

@Composable
private fun Presupuestos(estado: Estado) {
    val documentos = estado.documentos ?: return
    val confirmar = remember { mutableStateOf<Pair<Presupuesto, String>?>(null) }
    val lista = documentos.presupuestos
    val item = ListaPresupuestosItem(lista, documentos, estado, confirmar)
    val clave = ListaPresupuestosKeyLookup({ (it as Presupuesto).id }, lista)
    LazyColumn {
        if (lista.isEmpty()) item { Vacio("No tienes presupuestos.") }
        items(
            lista.size,
            key = { clave(it) ?: it },
            contentType = ListaPresupuestosContentTypeLookup(ListaPresupuestosNullContentType, lista),
        ) { i -> item(this, i) }
    }
    val (presupuesto, respuesta) = confirmar.value ?: return
    var anticipado by remember(presupuesto) { mutableStateOf(false) }
    val acepta = respuesta == "aceptado"
    AlertDialog(
        onDismissRequest = { confirmar.value = null },
        title = { Text(if (acepta) "¿Aceptar el presupuesto?" else "¿Rechazar el presupuesto?") },
        text = {
            Column {
                Text("${presupuesto.numero} · ${Textos.euros(presupuesto.totalCents)}")
                if (acepta && presupuesto.textoInicioAnticipado.isNotEmpty()) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Checkbox(anticipado, { anticipado = it })
                        Text(presupuesto.textoInicioAnticipado, fontSize = 13.sp)
                    }
                }
            }
        },
        confirmButton = {
            TextButton({
                confirmar.value = null
                estado.responder(presupuesto, respuesta, acepta && anticipado)
            }) { Text(if (acepta) "Sí, aceptar" else "Sí, rechazar") }
        },
        dismissButton = { TextButton({ confirmar.value = null }) { Text("Cancelar") } },
    )
}

@Composable
private fun Facturas(estado: Estado) {
    val documentos = estado.documentos ?: return
    val lista = documentos.facturas
    LazyColumn {
        item {
            Column(Modifier.padding(16.dp)) {
                val pendiente = Textos.totalPendiente(documentos)
                Text(
                    if (pendiente > 0) "Pendiente de pago: ${Textos.euros(pendiente)}" else "No tienes nada pendiente de pago.",
                    fontWeight = FontWeight.Bold,
                    color = if (pendiente > 0) AMBAR else Color.Unspecified,
                )
                if (documentos.formaPago.isNotEmpty()) Text("Forma de pago: ${documentos.formaPago}", fontSize = 14.sp)
                if (documentos.iban.isNotEmpty()) Text("IBAN: ${documentos.iban}", fontSize = 14.sp, color = SUAVE)
            }
        }
        if (lista.isEmpty()) item { Vacio("No tienes facturas.") }
        val contenido = ListaFacturasItemContent(lista, estado, documentos)
        items(
            lista.size,
            key = ListaFacturasKeyLookup({ (it as Factura).id }, lista),
            contentType = ListaFacturasContentTypeLookup(ItemsDefaultNullContentType, lista),
        ) { i -> contenido(this, i) }
    }
}

@Composable
fun Vacio(texto: String) {
    Text(texto, color = SUAVE, modifier = Modifier.fillMaxWidth().padding(24.dp))
}
