/*
 * Turns a photo URI into compact JPEG bytes. It reads only the image bounds first, then decodes a
 * subsampled bitmap, then scales and rotates it in one pass.
 */
package es.dratelor.clientes

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.net.Uri
import androidx.exifinterface.media.ExifInterface
import java.io.ByteArrayOutputStream
import kotlin.math.max
import kotlin.math.min

/** Lee la foto del URI, la reduce a 1600 px como mucho por lado, la gira según
 *  el EXIF y la vuelve JPEG. */
fun reducirFoto(contexto: Context, uri: Uri): ByteArray {
    val resolver = contexto.contentResolver
    val medidas = BitmapFactory.Options().apply { inJustDecodeBounds = true }
    resolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, medidas) }

    // Un paso de submuestreo por potencia de dos mientras la imagen siga muy grande.
    var muestra = 1
    // Doubles the sample while halving once more still leaves 1600 px or more. A 5000×3000 photo
    // stops at 2, which decodes to about 2500×1500.
    while (max(medidas.outWidth, medidas.outHeight) / (muestra * 2) >= 1600) muestra *= 2

    val pequena = resolver.openInputStream(uri)?.use {
        BitmapFactory.decodeStream(it, null, BitmapFactory.Options().apply { inSampleSize = muestra })
    } ?: throw ErrorApi("No se ha podido leer una de las fotos.", 400)

    // The URI is opened again for each read because each stream is used up. Without EXIF rotation
    // data the angle stays 0.
    val grados = resolver.openInputStream(uri)?.use {
        ExifInterface(it).rotationDegrees
    } ?: 0
    // For a 2500×1500 bitmap escala is 0.64, which gives 1600×960 before rotation. Smaller bitmaps
    // keep a scale of 1.
    val escala = min(1f, 1600f / max(pequena.width, pequena.height))
    val matriz = Matrix().apply { postScale(escala, escala); postRotate(grados.toFloat()) }
    val grande = Bitmap.createBitmap(pequena, 0, 0, pequena.width, pequena.height, matriz, true)

    return ByteArrayOutputStream().use {
        grande.compress(Bitmap.CompressFormat.JPEG, 82, it)
        it.toByteArray()
    }
}
