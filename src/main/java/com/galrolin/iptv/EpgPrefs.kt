/*
 * Stores which EPG sources are switched on, plus one user-given EPG URL, in a private
 * SharedPreferences file. Reads fall back to the Auswahl defaults when a key is missing.
 */
package com.galrolin.iptv

import android.content.Context

/** Welche EPG-Quellen geladen werden, und der eigene EPG-Link. */
object EpgPrefs {
    private const val PREFS = "galrolin_epg"

    /**
     * By default anbieter and epgpw are on and eigenerLink is off.
     */
    data class Auswahl(val anbieter: Boolean = true, val eigenerLink: Boolean = false, val epgpw: Boolean = true)

    private fun prefs(ctx: Context) = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    fun lesen(ctx: Context): Auswahl {
        val p = prefs(ctx)
        /**
         * A default instance supplies the fallback for each missing key.
         */
        val d = Auswahl()
        return Auswahl(p.getBoolean("anbieter", d.anbieter), p.getBoolean("eigener_link", d.eigenerLink), p.getBoolean("epgpw", d.epgpw))
    }

    fun schreiben(ctx: Context, a: Auswahl) {
        prefs(ctx).edit().putBoolean("anbieter", a.anbieter).putBoolean("eigener_link", a.eigenerLink).putBoolean("epgpw", a.epgpw).apply()
    }

    fun eigeneUrlLesen(ctx: Context): String = prefs(ctx).getString("eigene_url", "") ?: ""

    /**
     * The URL is stored trimmed. apply() writes asynchronously.
     */
    fun eigeneUrlSchreiben(ctx: Context, url: String) { prefs(ctx).edit().putString("eigene_url", url.trim()).apply() }
}
