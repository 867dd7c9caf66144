/*
 * Keeps per-profile channel settings in SharedPreferences: a sort mode, a manual order string, and
 * sets of hidden and locked stream ids. Every accessor opens the store through prefs, so changing
 * the active profile changes all of these values together. apply turns a raw channel list into the
 * visible, sorted list. move starts from apply's result, saves it as the manual order and switches
 * the mode to manual.
 */
package com.galrolin.iptv

import android.content.Context
import android.content.SharedPreferences

// === Gestion des chaines : ordre (numero ou manuel) + masquage ===
// Stocke par profil. Sert a reorganiser la liste et masquer des chaines
// sans les supprimer (recuperables via reinitialisation / affichage).
object ChannelPrefs {
    private const val PREFS = "galrolin_channel_mgmt"
    private const val K_SORT = "sort_mode"      // "num" | "name" | "manual"
    private const val K_ORDER = "order_ids"     // ids separes par virgule (ordre manuel)
    private const val K_HIDDEN = "hidden_ids"   // set d'ids masques
    private const val K_LOCKED = "locked_ids"   // set d'ids verrouillés

    /**
     * The active profile id is appended to the file name, or "default" when no profile is active,
     * so each profile has its own preferences file.
     */
    private fun prefs(ctx: Context): SharedPreferences =
        ctx.getSharedPreferences("${PREFS}__${ProfileStore.activeId(ctx) ?: "default"}", Context.MODE_PRIVATE)

    /**
     * A missing value gives "num". Any value other than "name" or "manual" also sorts by number in
     * apply.
     */
    fun sortMode(ctx: Context): String =
        prefs(ctx).getString(K_SORT, "num") ?: "num"

    fun setSortMode(ctx: Context, mode: String) {
        prefs(ctx).edit().putString(K_SORT, mode).apply()
    }

    fun isHidden(ctx: Context, streamId: String): Boolean {
        val hidden = prefs(ctx).getStringSet(K_HIDDEN, emptySet()) ?: emptySet()
        return hidden.contains(streamId)
    }

    fun hide(ctx: Context, streamId: String) {
        val p = prefs(ctx)
        // A new mutable copy is edited and written back, rather than the set returned by the
        // store.
        val set = (p.getStringSet(K_HIDDEN, emptySet()) ?: emptySet()).toMutableSet()
        set.add(streamId)
        p.edit().putStringSet(K_HIDDEN, set).apply()
    }

    fun unhide(ctx: Context, streamId: String) {
        val p = prefs(ctx)
        val set = (p.getStringSet(K_HIDDEN, emptySet()) ?: emptySet()).toMutableSet()
        set.remove(streamId)
        p.edit().putStringSet(K_HIDDEN, set).apply()
    }

    fun unhideAll(ctx: Context) {
        prefs(ctx).edit().putStringSet(K_HIDDEN, emptySet()).apply()
    }

    /**
     * Clears the mode, the order, and the hidden and locked ids together, so sortMode falls back
     * to "num".
     */
    fun resetAll(ctx: Context) {
        prefs(ctx).edit().clear().apply()
    }

    fun hiddenCount(ctx: Context): Int =
        prefs(ctx).getStringSet(K_HIDDEN, emptySet())?.size ?: 0

    // --- Verrouillage ---
    fun isLocked(ctx: Context, streamId: String): Boolean =
        (prefs(ctx).getStringSet(K_LOCKED, emptySet()) ?: emptySet()).contains(streamId)

    fun setLocked(ctx: Context, streamId: String, locked: Boolean) {
        val p = prefs(ctx)
        val set = (p.getStringSet(K_LOCKED, emptySet()) ?: emptySet()).toMutableSet()
        if (locked) set.add(streamId) else set.remove(streamId)
        p.edit().putStringSet(K_LOCKED, set).apply()
    }

    /**
     * An empty stored string splits into one blank entry, which the filter drops, giving an empty
     * list.
     */
    private fun orderIds(ctx: Context): List<String> =
        prefs(ctx).getString(K_ORDER, "")!!.split(",").filter { it.isNotBlank() }

    // Applique le filtre (masquage) + le tri selon le mode courant.
    fun apply(ctx: Context, list: List<LiveStream>): List<LiveStream> {
        val visible = list.filter { !isHidden(ctx, it.streamId) }
        return when (sortMode(ctx)) {
            "name" -> visible.sortedBy { it.name.lowercase() }
            "manual" -> {
                val order = orderIds(ctx)
                // Saved ids come first, in saved order. Ids with no visible channel are skipped.
                // Example: with order "7,3" and visible ids 3, 5, 7, the result starts 7, 3.
                val byId = order.mapNotNull { id -> visible.firstOrNull { it.streamId == id } }
                // Visible channels missing from the saved order are appended by number, with a
                // null num counting as 0.
                val rest = visible.filter { it.streamId !in order }.sortedBy { it.num ?: 0 }
                byId + rest
            }
            else -> visible.sortedBy { it.num ?: 0 }
        }
    }

    // Deplace une chaine de delta positions (negatif = haut, positif = bas) et fige l'ordre manuel.
    fun move(ctx: Context, channels: List<LiveStream>, streamId: String, delta: Int) {
        val current = apply(ctx, channels).toMutableList()
        val idx = current.indexOfFirst { it.streamId == streamId }
        if (idx < 0) return
        // Index 0 with a delta of -1 clamps to 0, so the early return leaves the preferences
        // untouched.
        val n = (idx + delta).coerceIn(0, current.size - 1)
        if (n == idx) return
        val item = current.removeAt(idx)
        current.add(n, item)
        // Only visible ids are saved, so a hidden channel joins the numbered tail once it is
        // unhidden.
        saveOrder(ctx, current.map { it.streamId })
        setSortMode(ctx, "manual")
    }

    private fun saveOrder(ctx: Context, ids: List<String>) {
        prefs(ctx).edit().putString(K_ORDER, ids.joinToString(",")).apply()
    }
}

// Gestion des chaines : reorganiser (numero/nom, monter/descendre) et masquer/restaurer.
