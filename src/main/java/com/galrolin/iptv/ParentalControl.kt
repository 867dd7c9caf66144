package com.galrolin.iptv

import android.content.Context
import android.content.SharedPreferences
import java.security.MessageDigest

/**
 * Kindersicherung per PIN.
 *
 * Die PIN wird nie im Klartext gespeichert, nur als SHA-256-Pruefwert.
 */
object ParentalControl {
    private const val PREFS = "galrolin_iptv_parental"
    private const val K_PIN_HASH = "pin_hash"
    private const val K_ENABLED = "pin_enabled"

    private fun prefs(ctx: Context): SharedPreferences = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    fun isEnabled(ctx: Context): Boolean = prefs(ctx).getBoolean(K_ENABLED, false)

    /**
     * The digest becomes 64 lowercase hex characters, and setPin and verify must both use this
     * form for the comparison to match.
     */
    private fun hash(pin: String): String =
        MessageDigest.getInstance("SHA-256").digest(pin.toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }

    fun setPin(ctx: Context, pin: String) {
        prefs(ctx).edit().putString(K_PIN_HASH, hash(pin)).putBoolean(K_ENABLED, true).apply()
    }

    fun disable(ctx: Context) {
        prefs(ctx).edit().remove(K_PIN_HASH).putBoolean(K_ENABLED, false).apply()
    }

    /** Prueft eine eingetragene PIN gegen den gespeicherten Pruefwert. */
    fun verify(ctx: Context, pin: String): Boolean {
        // With no stored hash, no PIN can pass.
        val stored = prefs(ctx).getString(K_PIN_HASH, null) ?: return false
        return stored == hash(pin)
    }
}
