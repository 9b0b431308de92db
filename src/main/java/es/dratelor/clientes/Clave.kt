/*
 * Derives 256-bit PBKDF2-HMAC-SHA256 verifiers from a password and a hex salt, using hex helpers
 * to convert between bytes and strings. nueva builds a random salt and its verifier, and
 * errorNueva validates a new password pair.
 */
package es.dratelor.clientes

import java.security.SecureRandom
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec

// Contraseña derivada con PBKDF2 (HMAC-SHA256, 256 bits) a partir de una sal en hex.
object Clave {
    const val ITERACIONES = 600_000

    fun aHex(b: ByteArray) = b.joinToString("") { "%02x".format(it) }
    /**
     * Every two characters become one byte, so "0aff" gives 0x0a and 0xff (-1 as a signed byte).
     */
    fun deHex(s: String) = ByteArray(s.length / 2) { s.substring(it * 2, it * 2 + 2).toInt(16).toByte() }

    fun verificador(password: String, salHex: String, iteraciones: Int = ITERACIONES): String {
        val spec = PBEKeySpec(password.toCharArray(), deHex(salHex), iteraciones, 256)
        try {
            val f = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
            return aHex(f.generateSecret(spec).encoded)
        } finally {
            // Wipes the spec's copy of the password even when derivation throws.
            spec.clearPassword()
        }
    }

    // Sal nueva (32 caracteres hex) + verificador.
    fun nueva(password: String): Pair<String, String> {
        // 16 random bytes give a salt of 32 hex characters.
        val bytes = ByteArray(16).also { SecureRandom().nextBytes(it) }
        val sal = aHex(bytes)
        return sal to verificador(password, sal)
    }

    fun errorNueva(nueva: String, repetida: String): String? = when {
        // Length is checked first, so a short password reports the length error even when the two
        // entries differ.
        nueva.length < 10 -> "La contraseña nueva debe tener al menos 10 caracteres."
        nueva != repetida -> "Las dos contraseñas nuevas no coinciden."
        else -> null
    }
}
