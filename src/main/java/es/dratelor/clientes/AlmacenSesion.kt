/*
 * Keeps a single session cookie in the app's private preferences, encrypted with AES-GCM under a
 * key held in AndroidKeyStore, and caches the plain text in memory. leer decrypts only on its
 * first call and serves the cached value afterwards. guardar updates the cache first and then
 * writes or removes the stored ciphertext, so later reads never go back to storage. Both paths get
 * the key through clave, which creates it on first use.
 */
package es.dratelor.clientes

import android.content.Context
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

// La cookie de sesión, guardada cifrada en el móvil. La clave de cifrado vive en el
// llavero del sistema (AndroidKeyStore).
class AlmacenSesion(contexto: Context) {
    private val prefs = contexto.getSharedPreferences("sesion", Context.MODE_PRIVATE)
    private val alias = "dratelor-sesion"
    /**
     * Set even when the cookie is null, so a missing or unreadable cookie is not read again on
     * every call.
     */
    @Volatile private var leido = false
    @Volatile private var enMemoria: String? = null

    /**
     * Returns the key already stored under alias, or generates a new one limited to GCM without
     * padding. The keystore keeps the new key, so later calls find it.
     */
    private fun clave(): SecretKey {
        val llavero = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        (llavero.getKey(alias, null) as? SecretKey)?.let { return it }
        val gen = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore")
        gen.init(
            KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .build()
        )
        return gen.generateKey()
    }

    @Synchronized fun leer(): String? {
        // After the first read, or after any guardar, the cached value takes priority over
        // preferences.
        if (leido) return enMemoria
        val guardado = prefs.getString("cookie", null)
        enMemoria = if (guardado == null) null else {
            try {
                // Formato guardado: IV de 12 bytes seguido del texto cifrado.
                val todo = Base64.decode(guardado, Base64.NO_WRAP)
                val cifrador = Cipher.getInstance("AES/GCM/NoPadding")
                // The first 12 bytes are used as the IV and 128 bits as the tag length. doFinal
                // then decrypts and checks the rest. For example, a 40-byte blob leaves 28 bytes,
                // which are 12 bytes of text plus a 16-byte tag.
                cifrador.init(
                    Cipher.DECRYPT_MODE, clave(),
                    GCMParameterSpec(128, todo, 0, 12)
                )
                String(cifrador.doFinal(todo, 12, todo.size - 12), Charsets.UTF_8)
            } catch (_: Exception) {
                null // llave dañada o cookie ilegible: se trata como sin sesión
            }
        }
        leido = true
        return enMemoria
    }

    @Synchronized fun guardar(cookie: String?) {
        // The cache changes before the asynchronous apply, so leer returns the new value at once.
        enMemoria = cookie
        leido = true
        if (cookie == null) {
            prefs.edit().remove("cookie").apply()
            return
        }
        val cifrador = Cipher.getInstance("AES/GCM/NoPadding")
        // No IV is passed, so the cipher creates a fresh one. It is placed in front of the
        // ciphertext to match the layout leer reads back.
        cifrador.init(Cipher.ENCRYPT_MODE, clave())
        val todo = cifrador.iv + cifrador.doFinal(cookie.toByteArray(Charsets.UTF_8))
        prefs.edit().putString("cookie", Base64.encodeToString(todo, Base64.NO_WRAP)).apply()
    }
}
