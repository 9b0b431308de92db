package es.dratelor.clientes

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor

import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Renderiza un PDF a una lista de imágenes de página. */
internal suspend fun pantallaPdfPaginas(f: File, ancho: Int): List<Bitmap> = paginasPdf(f, ancho)

/** Cada página del PDF como un Bitmap de `ancho` píxeles, con el alto en proporción. */
suspend fun paginasPdf(f: File, ancho: Int): List<Bitmap> = withContext(Dispatchers.IO) {
    PdfRenderer(ParcelFileDescriptor.open(f, ParcelFileDescriptor.MODE_READ_ONLY)).use { pdf ->
        List(pdf.pageCount) { i ->
            pdf.openPage(i).use { pagina ->
                val bitmap = Bitmap.createBitmap(ancho, ancho * pagina.height / pagina.width, Bitmap.Config.ARGB_8888)
                bitmap.eraseColor(Color.WHITE)
                pagina.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
                bitmap
            }
        }
    }
}
