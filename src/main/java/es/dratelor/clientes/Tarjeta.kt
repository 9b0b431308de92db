/*
 * The card that every list of the account draws its items in, and the header line of number and
 * coloured status that most cards start with.
 */
package es.dratelor.clientes

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import es.dratelor.comun.AMBAR
import es.dratelor.comun.SUAVE

/** Tarjeta de una lista; pulsable si lleva onClick. */
@Composable
fun Tarjeta(onClick: (() -> Unit)? = null, contenido: @Composable ColumnScope.() -> Unit) {
    val modificador = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 6.dp)
    val cuerpo: @Composable ColumnScope.() -> Unit = { Column(Modifier.padding(16.dp), content = contenido) }
    if (onClick != null) Card(onClick, modificador, content = cuerpo) else Card(modificador, content = cuerpo)
}

// Color de cada tono de estado.
fun colorTono(tono: Tono): Color = when (tono) {
    Tono.POSITIVO -> Color(0xFF2E7D32)
    Tono.PENDIENTE -> AMBAR
    Tono.MAL -> Color(0xFFC62828)
    Tono.NEUTRO -> SUAVE
}

/** Número del documento a la izquierda y su estado, con el color de su tono, a la derecha. */
@Composable
fun CabeceraTarjeta(numero: String, estado: Pair<String, Tono>) {
    Row(
        Modifier.fillMaxWidth().padding(bottom = 6.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(numero, color = SUAVE, fontSize = 13.sp)
        Text(
            estado.first,
            color = Color.White,
            fontSize = 12.sp,
            fontWeight = FontWeight.SemiBold,
            modifier = Modifier
                .background(colorTono(estado.second), RoundedCornerShape(50))
                .padding(horizontal = 10.dp, vertical = 3.dp),
        )
    }
}
