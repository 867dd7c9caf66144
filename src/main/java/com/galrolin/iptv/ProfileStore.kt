/*
 * Keeps the profiles as one JSON array string in a private SharedPreferences file, together with
 * the active profile id and optional per-profile line keys. Each read parses the whole array
 * again, and each add, rename or delete rewrites it in full. ensureDefault makes sure at least one
 * profile exists, and scoped builds storage key names tied to the active profile.
 */
package com.galrolin.iptv

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject
import java.util.UUID

object ProfileStore {
    private const val PREFS = "galrolin_profiles"
    private const val K_PROFILES = "profiles_json"  // [{id,name,color}]
    private const val K_ACTIVE = "active_profile_id"

    /**
     * The add method hands out these colours in turn, choosing one by how many profiles are
     * already stored.
     */
    val COLORS = listOf(
        0xFFFFC94DL, 0xFF6FCF9FL, 0xFF6FB1FFL, 0xFFFF9B9BL,
        0xFFB48CFFL, 0xFF4FD1C5L
    )

    fun lineKey(ctx: Context, profileId: String): String? =
        prefs(ctx).getString("line_" + profileId, null)
    /**
     * The key is trimmed first. A null or blank key removes the stored entry instead of saving an
     * empty string.
     */
    fun setLineKey(ctx: Context, profileId: String, key: String?) {
        val v = key?.trim().orEmpty()
        prefs(ctx).edit().apply { if (v.isEmpty()) remove("line_" + profileId) else putString("line_" + profileId, v) }.apply()
    }

    private fun prefs(ctx: Context) =
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    fun list(ctx: Context): List<Profile> {
        // If no array is stored, the result is an empty list. Any parse failure, such as an entry
        // without an id or a name, also yields an empty list rather than throwing.
        val raw = prefs(ctx).getString(K_PROFILES, null) ?: return emptyList()
        return runCatching {
            val a = JSONArray(raw)
            (0 until a.length()).map { i ->
                val o = a.getJSONObject(i)
                // An entry without a colour falls back to the first palette colour.
                Profile(o.getString("id"), o.getString("name"), o.optLong("color", COLORS[0]))
            }
        }.getOrDefault(emptyList())
    }

    private fun write(ctx: Context, list: List<Profile>) {
        val a = JSONArray()
        list.forEach { p ->
            a.put(JSONObject().put("id", p.id).put("name", p.name).put("color", p.color))
        }
        // apply saves in the background, but later reads through the same preferences already see
        // the new array.
        prefs(ctx).edit().putString(K_PROFILES, a.toString()).apply()
    }

    fun activeId(ctx: Context): String? = prefs(ctx).getString(K_ACTIVE, null)
    fun active(ctx: Context): Profile? = activeId(ctx)?.let { id -> list(ctx).find { it.id == id } }
    fun setActive(ctx: Context, id: String) {
        // commit writes to disk synchronously, unlike the list writes, which use apply.
        prefs(ctx).edit().putString(K_ACTIVE, id).commit()
    }

    /** Ensure at least one profile exists; returns the default, setting active if needed. */
    fun ensureDefault(ctx: Context): Profile {
        val current = list(ctx)
        // On first use, a profile named "Standard" is created and made active.
        if (current.isEmpty()) {
            val p = add(ctx, "Standard")
            setActive(ctx, p.id)
            return p
        }
        val aid = activeId(ctx)
        // The stored active profile is used if it still exists, otherwise the first profile.
        // setActive runs only when no id is stored at all.
        val profile = current.firstOrNull { it.id == aid } ?: current.first()
        if (activeId(ctx) == null) setActive(ctx, profile.id)
        return profile
    }

    fun add(ctx: Context, name: String): Profile {
        // A blank name becomes "Profil".
        val clean = name.trim().ifBlank { "Profil" }
        val current = list(ctx).toMutableList()
        // With 7 profiles already stored, 7 % 6 = 1, so the second colour is picked.
        val color = COLORS[current.size % COLORS.size]
        val p = Profile(UUID.randomUUID().toString(), clean, color)
        current += p
        write(ctx, current)
        return p
    }

    fun rename(ctx: Context, id: String, name: String) {
        // A name that is blank after trimming is ignored and nothing is written.
        val clean = name.trim(); if (clean.isEmpty()) return
        write(ctx, list(ctx).map { if (it.id == id) it.copy(name = clean) else it })
    }

    fun delete(ctx: Context, id: String) {
        // An unknown id leaves the list unchanged.
        val remaining = list(ctx).filterNot { it.id == id }
        if (remaining.isEmpty()) return // never delete the last profile
        write(ctx, remaining)
        // If the deleted profile was active, the first remaining profile becomes active.
        if (activeId(ctx) == id) setActive(ctx, remaining.first().id)
    }

    /** Per-profile key: `<base>__<profileId>`, or `<base>__default` without an active profile. */
    fun scoped(ctx: Context, base: String): String = base + "__" + (activeId(ctx) ?: "default")
}
