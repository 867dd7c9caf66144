/*
 * Stores playback settings in one private SharedPreferences file, with a getter and setter pair
 * under the same key for each setting. Getters fall back to fixed defaults when a key was never
 * written: zero lookback and buffer, PC live channels shown, auto sheet off, and an empty player
 * name. Setters use apply, so the new value is visible at once while the disk write happens in the
 * background.
 */
package com.galrolin.iptv

import android.content.Context

/** Wiedergabe-Einstellungen; Rueckblick-Fenster in Millisekunden. */
object PlayPrefs {
    private const val PREFS = "galrolin_play"

    /**
     * Zero means no lookback has been set.
     */
    fun lookback(ctx: Context): Long = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getLong("live_lookback_ms", 0L)
    fun setLookback(ctx: Context, ms: Long) { ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putLong("live_lookback_ms", ms).apply() }

    /** Buffer in Sekunden. */
    fun bufferSec(ctx: Context): Int = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getInt("buffer_sec", 0)
    /**
     * The buffer default is 0 seconds when nothing was saved.
     */
    fun setBufferSec(ctx: Context, sec: Int) { ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putInt("buffer_sec", sec).apply() }

    /** PC-Live-Kanaele anzeigen (Standard: an). */
    fun showPcLive(ctx: Context): Boolean = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean("show_pc_live", true)
    fun setShowPcLive(ctx: Context, on: Boolean) { ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean("show_pc_live", on).apply() }

    /** Empfangenen Kanal im Kanal-Menue starten. */
    fun panelAutoSheet(ctx: Context): Boolean = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean("panel_auto_sheet", false)
    fun setPanelAutoSheet(ctx: Context, on: Boolean) { ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean("panel_auto_sheet", on).apply() }

    /** Spielername je Box-MAC; leer = Standard. */
    fun playerName(ctx: Context, mac: String): String = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("player_name_$mac", "") ?: ""
    /**
     * The MAC is appended to the key, so each box keeps its own name. The getter's ?: "" turns a
     * missing entry into the empty default.
     */
    fun setPlayerName(ctx: Context, mac: String, name: String) { ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString("player_name_$mac", name).apply() }
}
