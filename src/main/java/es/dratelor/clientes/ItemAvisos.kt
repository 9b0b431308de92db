/*
 * Renders notices as a lazy list of clickable cards, each opening that notice's detail screen.
 * Rows are keyed by notice id through ClaveAvisos, so ids must be unique in the list, since
 * LazyColumn rejects duplicate keys; SinTipoAvisos gives every row the same null content type. A
 * card shows number, status and title, an orange appointment line while the notice is active, and
 * a note when a work report is attached.
 */
package es.dratelor.clientes

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import es.dratelor.comun.NARANJA
import es.dratelor.comun.SUAVE

@Composable
internal fun ListaAvisos(estado: Estado, avisos: List<Aviso>) {
    LazyColumn {
        // count and both lambdas index the same avisos list, so every index stays in range.
        items(
            count = avisos.size,
            key = ClaveAvisos(Aviso::id, avisos),
            contentType = TipoAvisos(SinTipoAvisos, avisos),
        ) { index ->
            val aviso = avisos[index]
            Tarjeta({ estado.abrir(Pantalla.DetalleAviso(aviso.id)) }) {
                CabeceraTarjeta(aviso.numero, Textos.estadoAviso(aviso.estado))
                Text(aviso.titulo, fontWeight = FontWeight.SemiBold)
                // La cita solo se muestra mientras el aviso sigue activo; el técnico se
                // añade si está asignado.
                if (aviso.citaInicio.isNotEmpty() && Textos.avisoActivo(aviso.estado)) {
                    val quien = if (aviso.tecnico.isNotEmpty()) " · Irá ${aviso.tecnico}" else ""
                    Text(
                        "${Textos.cita(aviso.citaInicio)}$quien",
                        fontWeight = FontWeight.SemiBold,
                        color = NARANJA,
                        modifier = Modifier.padding(top = 4.dp),
                    )
                }
                // Only the presence of parte matters; its contents are not shown.
                if (aviso.parte != null) {
                    Text(
                        "Parte de trabajo disponible",
                        fontSize = 13.sp,
                        color = SUAVE,
                        modifier = Modifier.padding(top = 4.dp),
                    )
                }
            }
        }
    }
}
