/*
 * Builds one offer card from a list index with no click action; the three optional fields are
 * tested only for emptiness, so a value made of blank spaces still produces its line.
 */
package es.dratelor.clientes

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import es.dratelor.comun.NARANJA
import es.dratelor.comun.SUAVE

/**
 * Item perezoso de la lista de ofertas: una [Tarjeta] por oferta con el
 * porcentaje de descuento en naranja grande, el título y, si los
 * tiene, la descripción, el código y las condiciones.
 */
internal class PantallaOfertasItem(private val items: List<Oferta>) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        // Valid only for i below items.size; otherwise the lookup throws
        // IndexOutOfBoundsException.
        val oferta = items[i]
        Tarjeta {
            // descuentoPct is interpolated as is with a space before the sign, e.g. 15 shows as 15
            // %.
            Text(
                "${oferta.descuentoPct} %",
                color = NARANJA,
                fontSize = 24.sp,
                fontWeight = FontWeight.Black,
            )
            Text(oferta.titulo, fontWeight = FontWeight.SemiBold)
            if (oferta.descripcion.isNotEmpty()) Text(oferta.descripcion, fontSize = 14.sp)
            // The code and conditions lines get 4 dp of top padding; the description line does
            // not.
            if (oferta.codigo.isNotEmpty()) {
                Text(
                    "Código: ${oferta.codigo}",
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier.padding(top = 4.dp),
                )
            }
            if (oferta.condiciones.isNotEmpty()) {
                Text(
                    oferta.condiciones,
                    color = SUAVE,
                    fontSize = 13.sp,
                    modifier = Modifier.padding(top = 4.dp),
                )
            }
            // This hint appears on every card, whatever fields the offer has.
            Text(
                "Indica esta ventaja al solicitar un nuevo trabajo.",
                color = SUAVE,
                fontSize = 12.sp,
                modifier = Modifier.padding(top = 4.dp),
            )
        }
    }
}
