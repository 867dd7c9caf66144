package com.galrolin.iptv

import android.content.Context

/** Wiedergabe-Einstellungen; Rueckblick-Fenster in Millisekunden. */
object PlayPrefs {
    private const val PREFS = "galrolin_play"

    /**
     * Both settings read 0 until set; lookback is stored in milliseconds and buffer in seconds.
     */
    fun lookback(ctx: Context): Long = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getLong("live_lookback_ms", 0L)
    fun setLookback(ctx: Context, ms: Long) { ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putLong("live_lookback_ms", ms).apply() }

    /** Buffer in Sekunden. */
    fun bufferSec(ctx: Context): Int = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getInt("buffer_sec", 0)
    fun setBufferSec(ctx: Context, sec: Int) { ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putInt("buffer_sec", sec).apply() }
}
