package com.galrolin.iptv

import android.content.Context
import android.content.SharedPreferences

/**
 * Persists user-defined category ordering AND visibility per playlist context.
 * Scope is a free-form key.
 *
 * Ordering is local-only and applied to the loaded category list before display.
 * Hidden IDs are filtered out of the loaded list.
 */
object CategoryPrefs {
    private const val PREFS = "galrolin_vod_categories"
    private const val K_ORDER = "order_%s"   // value: "id1,id2,id3"
    private const val K_HIDDEN = "hidden_%s" // value: Set<String> of hidden IDs

    // Per-profile prefs file so each profile has its own category order/hidden ids.
    private fun prefs(ctx: Context): SharedPreferences =
        ctx.getSharedPreferences("${PREFS}__${ProfileStore.activeId(ctx) ?: "default"}", Context.MODE_PRIVATE)

    /** Returns categories filtered by hidden list and sorted by user-set order. */
    fun applyTo(scope: String, cats: List<Category>): List<Category> {
        // Without a context, the list comes back unfiltered and unsorted.
        val ctx = AppCtx.get() ?: return cats
        val p = prefs(ctx)
        // An empty stored value splits into one blank entry, which the filter removes.
        val order = p.getString(K_ORDER.format(scope), "")!!.split(",").filter { it.isNotBlank() }
        val hidden = p.getStringSet(K_HIDDEN.format(scope), emptySet()) ?: emptySet()
        val visible = cats.filter { it.id !in hidden }
        if (order.isEmpty()) return visible
        // Ordered ids that are hidden or no longer loaded are dropped, and unordered ones follow
        // in loaded order. For example, order "c,a" on [a,b,c] gives [c,a,b].
        val sorted = order.mapNotNull { id -> visible.firstOrNull { it.id == id } }
        val leftover = visible.filter { it.id !in order }
        return sorted + leftover
    }

    fun moveUp(scope: String, catId: String, cats: List<Category>) {
        val cur = currentOrder(scope, cats).toMutableList()
        val i = cur.indexOf(catId)
        // The check i > 0 skips the top item and an id that is not found (-1).
        if (i > 0) { cur.removeAt(i); cur.add(i - 1, catId); saveOrder(scope, cur) }
    }

    fun moveDown(scope: String, catId: String, cats: List<Category>) {
        val cur = currentOrder(scope, cats).toMutableList()
        val i = cur.indexOf(catId)
        // The last item cannot move down, and an unknown id gives -1 and is skipped.
        if (i in 0 until cur.size - 1) { cur.removeAt(i); cur.add(i + 1, catId); saveOrder(scope, cur) }
    }

    /**
     * Move an entire set of selected categories as a block one slot up/down,
     * preserving its internal order: the neighbouring item is moved to the
     * other side of the block.
     */
    fun moveBlock(scope: String, catIds: List<String>, cats: List<Category>, up: Boolean) {
        if (catIds.isEmpty()) return
        val cur = currentOrder(scope, cats).toMutableList()
        val selected = catIds.toSet()
        // Find the block bounds (first/last index of any selected id)
        val first = cur.indexOfFirst { it in selected }
        // The block spans from the first to the last selected id, so unselected ids lying between
        // them move with it.
        val last = cur.indexOfLast { it in selected }
        // If no selected id is in the order, nothing moves; if only one position matches, it falls
        // back to moveUp or moveDown.
        if (first < 0 || first == last) {
            // Falls back to single-move semantics for one-item selections
            if (first >= 0) {
                val single = catIds.first()
                if (up) moveUp(scope, single, cats) else moveDown(scope, single, cats)
            }
            return
        }
        // The neighbour is removed, then reinserted on the far side of the block. For example,
        // [a,B,C,d] with B and C selected becomes [a,d,B,C] when moving down, and [B,C,a,d] when
        // moving up.
        val neighbor = if (up) first - 1 else last + 1
        if (neighbor < 0 || neighbor >= cur.size) return
        // After removing the neighbour above, the block's end sits at index `last`.
        cur.add(if (up) last else first, cur.removeAt(neighbor))
        saveOrder(scope, cur)
    }

    fun hide(scope: String, catId: String) {
        val ctx = AppCtx.get() ?: return
        val p = prefs(ctx)
        // The set is copied first because the set returned by getStringSet must not be modified in
        // place.
        val hidden = (p.getStringSet(K_HIDDEN.format(scope), emptySet()) ?: emptySet()).toMutableSet()
        hidden.add(catId)
        p.edit().putStringSet(K_HIDDEN.format(scope), hidden).apply()
    }

    fun unhideAll(scope: String) {
        val ctx = AppCtx.get() ?: return
        prefs(ctx).edit().putStringSet(K_HIDDEN.format(scope), emptySet()).apply()
    }

    /**
     * Nuke ALL category overrides for a scope — hidden list, saved order, and
     * custom labels. After this the section returns to factory order with no
     * renames.
     */
    fun resetAll(scope: String) {
        val ctx = AppCtx.get() ?: return
        val p = prefs(ctx)
        val ed = p.edit()
        ed.remove(K_ORDER.format(scope))
        ed.remove(K_HIDDEN.format(scope))
        // Drop every per-category rename under this scope
        p.all.keys
            .filter { it.startsWith("rename_${scope}_") }
            .forEach { ed.remove(it) }
        // All removals are written in one apply.
        ed.apply()
    }

    /** Bulk-hide. */
    fun hideMany(scope: String, catIds: List<String>) {
        if (catIds.isEmpty()) return
        val ctx = AppCtx.get() ?: return
        val p = prefs(ctx)
        val hidden = (p.getStringSet(K_HIDDEN.format(scope), emptySet()) ?: emptySet()).toMutableSet()
        hidden.addAll(catIds)
        p.edit().putStringSet(K_HIDDEN.format(scope), hidden).apply()
    }

    /**
     * Per-category custom label, stored under a flat key per scope and category id.
     * Returns the user-renamed label, or null when none is set.
     */
    private fun renameKey(scope: String, catId: String) = "rename_${scope}_$catId"
    fun customLabel(scope: String, catId: String): String? {
        val ctx = AppCtx.get() ?: return null
        return prefs(ctx).getString(renameKey(scope, catId), "")?.takeIf { it.isNotBlank() }
    }
    fun setLabel(scope: String, catId: String, label: String?) {
        val ctx = AppCtx.get() ?: return
        prefs(ctx).edit().apply {
            val k = renameKey(scope, catId)
            // A null or blank label removes the key, so labelOf falls back to the provider name.
            val trimmed = label?.trim().orEmpty()
            if (trimmed.isEmpty()) remove(k) else putString(k, trimmed)
        }.apply()
    }

    /** Prefer the user-set label, fall back to provider name. */
    fun labelOf(scope: String, cat: Category): String = customLabel(scope, cat.id) ?: cat.name

    fun isHidden(scope: String, catId: String): Boolean {
        val ctx = AppCtx.get() ?: return false
        val hidden = prefs(ctx).getStringSet(K_HIDDEN.format(scope), emptySet()) ?: emptySet()
        return catId in hidden
    }

    fun hiddenIds(scope: String): Set<String> {
        val ctx = AppCtx.get() ?: return emptySet()
        return prefs(ctx).getStringSet(K_HIDDEN.format(scope), emptySet()) ?: emptySet()
    }

    private fun currentOrder(scope: String, cats: List<Category>): List<String> {
        val ctx = AppCtx.get() ?: return cats.map { it.id }
        val p = prefs(ctx)
        val raw = p.getString(K_ORDER.format(scope), "")!!.split(",").filter { it.isNotBlank() }
        val knownIds = cats.map { it.id }
        // Stale ids are dropped and new ones appended, so a saved move covers exactly the ids in
        // cats.
        val ordered = raw.filter { it in knownIds }
        val leftover = knownIds.filter { it !in ordered }
        return ordered + leftover
    }

    private fun saveOrder(scope: String, ids: List<String>) {
        val ctx = AppCtx.get() ?: return
        prefs(ctx).edit().putString(K_ORDER.format(scope), ids.joinToString(",")).apply()
    }
}
