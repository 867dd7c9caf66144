package com.galrolin.iptv

import android.content.Context
import android.os.Build
import android.provider.Settings
import java.security.MessageDigest

/**
 * Leitet eine Player-Kennung im MAC-Format aus Geraetedaten ab.
 *
 * Diese Klasse schreibt nichts, sie leitet nur ab.
 */
object PlayerIdentity {

    private const val NAMESPACE = "galrolin-iptv-player-id-v1"

    /**
     * Ableitet die Kennung aus dem Seed: die ersten 6 Byte des SHA-256-Werts,
     * das erste Byte als lokal verwaltete Unicast-Adresse markiert.
     * Gleicher Seed, gleiches Ergebnis.
     */
    fun derivePlayerId(seed: String): String {
        val digest = MessageDigest.getInstance("SHA-256")
            .digest("$NAMESPACE|$seed".toByteArray(Charsets.UTF_8))
        val mac = digest.copyOf(6)
        // This clears the multicast bit and sets the locally administered bit; for example, a
        // first byte of 0xA7 becomes 0xA6.
        mac[0] = ((mac[0].toInt() and 0xFC) or 0x02).toByte()
        // Masking with 0xFF avoids sign extension, so each byte prints as exactly two hex digits.
        return mac.joinToString(":") { "%02X".format(it.toInt() and 0xFF) }
    }

    /** Rohdaten fuer die Ableitung: ANDROID_ID, Hersteller und Modell, soweit vorhanden. */
    fun deviceSeed(ctx: Context): String = buildList {
        // Blank or absent values are skipped rather than added as empty fields.
        val aid = Settings.Secure.getString(ctx.contentResolver, Settings.Secure.ANDROID_ID)
        if (!aid.isNullOrBlank()) add("android_id=$aid")
        val mfr = Build.MANUFACTURER.orEmpty()
        if (mfr.isNotBlank()) add("manufacturer=$mfr")
        val model = Build.MODEL.orEmpty()
        if (model.isNotBlank()) add("model=$model")
    }.joinToString("|")
}
