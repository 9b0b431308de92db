/*
 * Draws one already rasterized page bitmap as a lazy list item, stretched to the full available
 * width.
 */
package es.dratelor.clientes

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale

/** Una página del documento, ya rasterizada, a todo el ancho. */
class PaginaPdfItem(private val items: List<Bitmap>) {
    @Composable
    operator fun LazyItemScope.invoke(posicion: Int) {
        Image(
            bitmap = items[posicion].asImageBitmap(),
            contentDescription = "Página del documento",
            modifier = Modifier.fillMaxWidth(),
            contentScale = ContentScale.FillWidth,
        )
    }
}
