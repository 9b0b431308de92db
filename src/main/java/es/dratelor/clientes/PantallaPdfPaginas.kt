package es.dratelor.clientes

import android.graphics.Bitmap

import java.io.File

/** Renderiza un PDF a una lista de imágenes de página. */
internal suspend fun pantallaPdfPaginas(f: File, ancho: Int): List<Bitmap> = paginasPdf(f, ancho)
