/*
 * Turns a password into a 256-bit AES key with PBKDF2-HMAC-SHA256 and uses that key to open base64
 * AES-GCM fields whose authenticated data binds them to a player id. deriveKey runs first; its
 * result is the key for each decryptField call, such as for the cipher fields held in SecProvider.
 * When the platform key factory is missing, the hand-written loop below derives the key.
 */
package com.galrolin.iptv

import android.os.Build
import android.util.Base64
import android.util.Log
import java.util.Arrays
import javax.crypto.Cipher
import javax.crypto.Mac
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec

/** Verschluesselungskern fuer Anbieter-Zugangsdaten (PBKDF2 + AES-GCM). */
object SecCrypto {

    /** PBKDF2-HMAC-SHA256 → 32-Byte-Schluessel. */
    fun deriveKey(password: String, saltB64: String, iterations: Int): ByteArray {
        val salt = Base64.decode(saltB64, Base64.DEFAULT)
        // Ohne SecretKeyFactory("PBKDF2WithHmacSHA256") auf die eigene
        // Implementierung ausweichen.
        return try {
            val spec = PBEKeySpec(password.toCharArray(), salt, iterations, 256)
            SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).encoded
        } catch (e: Exception) {
            Log.w("GalrolinIPTV", "PBKDF2WithHmacSHA256 nicht verfuegbar (API ${Build.VERSION.SDK_INT}) — Eigen-Implementierung")
            pbkdf2HmacSha256(password, salt, iterations, 32)
        }
    }

    /** Eigen-Implementierung von PBKDF2-HMAC-SHA256. */
    private fun pbkdf2HmacSha256(password: String, salt: ByteArray, iterations: Int, dkLen: Int): ByteArray {
        // Block count l is dkLen/32 rounded up, so one block for dkLen 32. Each block starts as
        // HMAC(password, salt followed by the 4-byte big-endian block index). Each later round
        // HMACs the previous result and XORs it into t; doFinal resets the Mac but keeps its key.
        // With one iteration the inner loop is empty and t is U1.
        val mac = Mac.getInstance("HmacSHA256")
        val pwd = password.toByteArray(Charsets.UTF_8)
        val hLen = 32
        val l = (dkLen + hLen - 1) / hLen
        val out = ByteArray(l * hLen)
        val u = ByteArray(hLen)
        val t = ByteArray(hLen)
        for (i in 1..l) {
            mac.init(SecretKeySpec(pwd, "HmacSHA256"))
            mac.update(salt)
            val idx = ByteArray(4)
            idx[0] = (i ushr 24).toByte(); idx[1] = (i ushr 16).toByte()
            idx[2] = (i ushr 8).toByte();  idx[3] = i.toByte()
            mac.update(idx)
            mac.doFinal(u, 0) // first round
            System.arraycopy(u, 0, t, 0, hLen)   // t = U1
            for (itIdx in 2..iterations) {
                mac.update(u); mac.doFinal(u, 0)
                for (k in 0 until hLen) t[k] = (t[k].toInt() xor u[k].toInt()).toByte()
            }
            System.arraycopy(t, 0, out, (i - 1) * hLen, hLen)
        }
        // Trims the last block when dkLen is not a multiple of 32.
        return Arrays.copyOf(out, dkLen)
    }

    /** Ein Verbindungsdatenfeld entschluesseln. blob = base64( IV(12) | Ciphertext | GCM-Tag(16) ).
     *  AAD = "galrolin-iptv-sec:<playerId>".
     *  Bei falschem Schluessel/playerId schlaegt der GCM-Tag fehl → "" (stillschweigend). */
    fun decryptField(key: ByteArray, tokenB64: String, playerId: String): String {
        if (tokenB64.isBlank()) return ""
        return try {
            val blob = Base64.decode(tokenB64, Base64.DEFAULT)
            // At most 12 bytes leaves no ciphertext or tag after the IV.
            if (blob.size <= 12) return ""
            val iv = blob.copyOfRange(0, 12)
            val ctTag = blob.copyOfRange(12, blob.size)
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            cipher.init(
                Cipher.DECRYPT_MODE,
                SecretKeySpec(key, "AES"),
                GCMParameterSpec(128, iv)
            )
            // The AAD must match the one used for encryption; a different playerId makes tag
            // verification in doFinal fail, which lands in the catch.
            cipher.updateAAD("galrolin-iptv-sec:$playerId".toByteArray(Charsets.UTF_8))
            String(cipher.doFinal(ctTag), Charsets.UTF_8)
        } catch (e: Exception) {
            // bewusst stillschweigend: falscher Schluessel oder veraenderte Daten → ""
            ""
        }
    }

    /** Ein Anbieter mit eigenem Satz verschluesselter Verbindungsdatenfelder und Anzeigename. */
    data class SecProvider(
        val label: String,
        val cipherServerUrl: String,
        val cipherUsername: String,
        val cipherPassword: String,
        val cipherEpgUrl: String = ""
    )

}
