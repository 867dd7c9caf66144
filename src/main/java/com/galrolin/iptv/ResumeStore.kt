package com.galrolin.iptv

import android.content.Context
import android.content.SharedPreferences

/**
 * Merkt sich die letzte Wiedergabe-Position je Schlüssel in SharedPreferences
 * des aktiven Profils.
 */
object ResumeStore {
    private const val PREFS = "galrolin_iptv_resume"

    /**
     * One prefs file per profile; no active profile uses "default".
     */
    private fun prefs(ctx: Context): SharedPreferences =
        ctx.getSharedPreferences("${PREFS}__${ProfileStore.activeId(ctx) ?: "default"}",
            Context.MODE_PRIVATE)

    /**
     * 0 means no saved position.
     */
    fun position(ctx: Context, key: String): Long = prefs(ctx).getLong(key, 0L)

    fun save(ctx: Context, key: String, posMs: Long, durationMs: Long) {
        val p = prefs(ctx)
        // Ab 95 % der Laufzeit: Position entfernen statt speichern
        if (durationMs > 0 && posMs > 0 && posMs >= durationMs * 95 / 100) p.edit().remove(key).apply()
        else p.edit().putLong(key, posMs).apply()
    }

    fun clear(ctx: Context, key: String) {
        prefs(ctx).edit().remove(key).apply()
    }
}
