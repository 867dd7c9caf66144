// Stand-in for the Android Keystore, which Robolectric lacks: a JCA provider named "AndroidKeyStore"
// with a KeyStore (KeyStore.getInstance("AndroidKeyStore")) and an AES KeyGenerator that takes a
// KeyGenParameterSpec (alias, key size, purposes), as androidx.security.crypto's MasterKey and
// tink-android's AndroidKeysetManager use them for EncryptedSharedPreferences. Keys live in memory only.
// Install with FakeAndroidKeyStore.install() before the app touches CredStore.
package com.galrolin.iptv.stubs

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import java.io.InputStream
import java.io.OutputStream
import java.security.InvalidAlgorithmParameterException
import java.security.Key
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec

/**
 * Registers a JCA provider whose KeyStore and AES KeyGenerator share one static alias map. Unlike
 * the Android Keystore, a stored key here is a plain SecretKeySpec whose bytes getEncoded exposes.
 * The spec's purposes are checked only when the generator is set up, and its block modes and
 * paddings are never enforced when the key is used.
 */
class FakeAndroidKeyStore : Provider(NAME, "1.0", "In-memory stand-in for the Android Keystore") {
    init {
        put("KeyStore.$NAME", Store::class.java.name)
        put("KeyGenerator.AES", AesGenerator::class.java.name)
    }

    private class Entry(val key: SecretKey, val created: Date = Date())

    class Store : KeyStoreSpi() {
        override fun engineGetKey(alias: String, password: CharArray?): Key? = keys[alias]?.key
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null
        override fun engineGetCertificate(alias: String): Certificate? = null
        override fun engineGetCreationDate(alias: String): Date? = keys[alias]?.created
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) {
            // Private keys are refused here, whereas Android's keystore stores them together with
            // their certificate chain.
            if (key !is SecretKey) throw java.security.KeyStoreException("only secret keys are kept")
            keys[alias] = Entry(key)
        }
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) =
            throw java.security.KeyStoreException("not supported")
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) = throw java.security.KeyStoreException("not supported")
        override fun engineDeleteEntry(alias: String) { keys.remove(alias) }
        override fun engineAliases(): java.util.Enumeration<String> = Collections.enumeration(keys.keys.toList())
        override fun engineContainsAlias(alias: String) = keys.containsKey(alias)
        override fun engineSize() = keys.size
        override fun engineIsKeyEntry(alias: String) = keys.containsKey(alias)
        override fun engineIsCertificateEntry(alias: String) = false
        override fun engineGetCertificateAlias(cert: Certificate): String? = null
        override fun engineStore(stream: OutputStream?, password: CharArray?) = throw UnsupportedOperationException()
        /**
         * Stream and password are ignored here, whereas Android's keystore throws
         * IllegalArgumentException when either is non-null.
         */
        override fun engineLoad(stream: InputStream?, password: CharArray?) {}
    }

    /** KeyGenerator.getInstance("AES", "AndroidKeyStore"): needs a KeyGenParameterSpec, as on a device. */
    class AesGenerator : KeyGeneratorSpi() {
        private var spec: KeyGenParameterSpec? = null
        private var random: SecureRandom = SecureRandom()

        override fun engineInit(random: SecureRandom?) =
            throw UnsupportedOperationException("Cannot initialize without a KeyGenParameterSpec")
        override fun engineInit(keysize: Int, random: SecureRandom?) = engineInit(random)
        override fun engineInit(params: AlgorithmParameterSpec?, random: SecureRandom?) {
            val s = params as? KeyGenParameterSpec ?: throw InvalidAlgorithmParameterException("KeyGenParameterSpec required")
            if (s.keySize != -1 && s.keySize !in setOf(128, 192, 256)) throw InvalidAlgorithmParameterException("AES key size ${s.keySize}")
            if (s.purposes and (KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT) == 0)
                throw InvalidAlgorithmParameterException("AES key without encrypt/decrypt purpose")
            spec = s; random?.let { this.random = it }
        }
        override fun engineGenerateKey(): SecretKey {
            val s = spec ?: throw IllegalStateException("not initialized")
            val bytes = ByteArray((if (s.keySize == -1) 128 else s.keySize) / 8).also(random::nextBytes)
            return SecretKeySpec(bytes, "AES").also { keys[s.keystoreAlias] = Entry(it) }
        }
    }

    companion object {
        const val NAME = "AndroidKeyStore"
        private val keys = ConcurrentHashMap<String, Entry>()

        /** Registers the provider once (again if one from another class loader, e.g. an earlier Robolectric sandbox, is there). */
        @JvmStatic @Synchronized
        fun install() {
            val have = Security.getProvider(NAME)
            if (have?.javaClass == FakeAndroidKeyStore::class.java) return
            if (have != null) Security.removeProvider(NAME)
            Security.addProvider(FakeAndroidKeyStore())
        }
    }
}
