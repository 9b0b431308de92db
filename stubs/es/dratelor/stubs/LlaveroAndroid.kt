/*
 * Stand-in for the device's AndroidKeyStore under Robolectric, which has none: a JCA provider of
 * that name whose KeyStore keeps keys in memory for the life of the process, and whose AES
 * KeyGenerator takes a KeyGenParameterSpec and stores the new key under its alias, as the device
 * does. Installed by AplicacionDispositivo.
 */
package es.dratelor.stubs

import android.security.keystore.KeyGenParameterSpec
import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date
import javax.crypto.KeyGenerator
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey

class LlaveroAndroid : Provider("AndroidKeyStore", "1.0", "Llavero en memoria para Robolectric") {
    init {
        put("KeyStore.AndroidKeyStore", Almacen::class.java.name)
        put("KeyGenerator.AES", GeneradorAes::class.java.name)
    }

    class Almacen : KeyStoreSpi() {
        override fun engineGetKey(alias: String, password: CharArray?): Key? = claves[alias]
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null
        override fun engineGetCertificate(alias: String): Certificate? = null
        /**
         * Gives the current time on every call. The device's AndroidKeyStore reports when the
         * entry was created.
         */
        override fun engineGetCreationDate(alias: String): Date? = if (alias in claves) Date() else null
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) {
            claves[alias] = key as SecretKey
        }
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) =
            throw UnsupportedOperationException()
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) = throw UnsupportedOperationException()
        override fun engineDeleteEntry(alias: String) { claves.remove(alias) }
        override fun engineAliases(): java.util.Enumeration<String> = Collections.enumeration(claves.keys.toList())
        override fun engineContainsAlias(alias: String) = alias in claves
        override fun engineSize() = claves.size
        override fun engineIsKeyEntry(alias: String) = alias in claves
        override fun engineIsCertificateEntry(alias: String) = false
        override fun engineGetCertificateAlias(cert: Certificate): String? = null
        override fun engineStore(stream: OutputStream?, password: CharArray?) {}
        override fun engineLoad(stream: InputStream?, password: CharArray?) {}
    }

    class GeneradorAes : KeyGeneratorSpi() {
        private var alias: String? = null
        private var bits = 256

        override fun engineInit(random: SecureRandom?) {}
        override fun engineInit(keysize: Int, random: SecureRandom?) { bits = keysize }
        override fun engineInit(params: AlgorithmParameterSpec, random: SecureRandom?) {
            // Only the alias and key size are read from the spec. Purposes, block modes and
            // paddings are ignored, so the key works with any AES mode, whereas the device
            // enforces them.
            val spec = params as KeyGenParameterSpec
            alias = spec.keystoreAlias
            if (spec.keySize > 0) bits = spec.keySize
        }
        override fun engineGenerateKey(): SecretKey {
            val clave = KeyGenerator.getInstance("AES", "SunJCE").apply { init(bits) }.generateKey()
            alias?.let { claves[it] = clave }
            return clave
        }
    }

    companion object {
        private val claves: MutableMap<String, SecretKey> = java.util.concurrent.ConcurrentHashMap()

        fun instalar() {
            if (Security.getProvider("AndroidKeyStore") == null) Security.addProvider(LlaveroAndroid())
        }
    }
}
