/*
 * Stand-in for the device's PDF renderer under Robolectric, where android.graphics.pdf.PdfRenderer
 * can't run: Robolectric shadows of PdfRenderer and its Page that open the file with PDFBox and
 * draw each page into the given Bitmap (loaded through robolectric.properties).
 */
package es.dratelor.stubs

import android.graphics.Bitmap
import android.graphics.Matrix
import android.graphics.Rect
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import java.io.FileInputStream
import org.apache.pdfbox.Loader
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.rendering.PDFRenderer
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

/**
 * Loads the descriptor's bytes into a PDFBox document, which each Page shadow takes from its
 * renderer's shadow to draw its page into the bitmap.
 */
@Implements(PdfRenderer::class)
class SombraPdfRenderer {
    @RealObject lateinit var real: PdfRenderer
    lateinit var documento: PDDocument
    private lateinit var entrada: ParcelFileDescriptor

    @Implementation
    fun __constructor__(entrada: ParcelFileDescriptor) {
        this.entrada = entrada
        documento = Loader.loadPDF(FileInputStream(entrada.fileDescriptor).readBytes())
    }

    @Implementation
    fun getPageCount(): Int = documento.numberOfPages

    @Implementation
    fun openPage(indice: Int): PdfRenderer.Page = ReflectionHelpers.callConstructor(
        PdfRenderer.Page::class.java,
        ClassParameter.from(PdfRenderer::class.java, real),
        ClassParameter.from(Int::class.javaPrimitiveType, indice),
    )

    @Implementation
    fun close() {
        documento.close()
        entrada.close()
    }
}

@Implements(PdfRenderer.Page::class)
class SombraPaginaPdf {
    private lateinit var documento: PDDocument
    private var indice = 0

    @Implementation
    fun __constructor__(renderer: PdfRenderer, indice: Int) {
        documento = Shadow.extract<SombraPdfRenderer>(renderer).documento
        this.indice = indice
    }

    @Implementation
    fun getIndex(): Int = indice

    @Implementation
    fun getWidth(): Int = documento.getPage(indice).mediaBox.width.toInt()

    @Implementation
    fun getHeight(): Int = documento.getPage(indice).mediaBox.height.toInt()

    /**
     * This stub ignores clip, matrix and mode, unlike Android, which applies them; it scales the
     * page to the bitmap's width.
     */
    @Implementation
    fun render(destino: Bitmap, recorte: Rect?, transformacion: Matrix?, modo: Int) {
        val imagen = PDFRenderer(documento).renderImage(indice, destino.width / getWidth().toFloat())
        val ancho = minOf(imagen.width, destino.width)
        val alto = minOf(imagen.height, destino.height)
        val pixeles = imagen.getRGB(0, 0, ancho, alto, null, 0, ancho)
        destino.setPixels(pixeles, 0, ancho, 0, 0, ancho, alto)
    }

    @Implementation
    fun close() {}
}
