package com.galrolin.iptv

import android.content.Context

import java.security.SecureRandom

import org.json.JSONArray
import org.json.JSONObject

// Credential Storage. Flag `useKeystore`: false = EncryptedSharedPreferences,
// true = einfache SharedPreferences, Werte über SecureStore verschlüsselt.
object CredStore {
    /**
     * With false every value goes through EncryptedSharedPreferences and putSecure/getSecure pass
     * strings through unchanged. With true the file is plain and each value is wrapped by
     * SecureStore instead.
     */
    private const val useKeystore = false
    private const val PREFS = "galrolin_iptv_creds"
    private const val K_URL = "provider_url"
    private const val K_USER = "username"
    private const val K_PASS = "password"
    private const val K_PLAYER_ID = "player_id"
    private const val K_PLAYER_ID_SOURCE = "player_id_source" // "hw-v1" | "random" | null
    private const val K_PAIRING_PW = "pairing_pw" // lokales Geräte-Passwort
    private const val K_PROVIDERS = "providers_json"

    private fun prefs(ctx: Context): android.content.SharedPreferences {
        if (useKeystore) {
            return ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        }
        val masterKey = androidx.security.crypto.MasterKey.Builder(ctx)
            .setKeyScheme(androidx.security.crypto.MasterKey.KeyScheme.AES256_GCM).build()
        return androidx.security.crypto.EncryptedSharedPreferences.create(
            ctx, PREFS, masterKey,
            androidx.security.crypto.EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            androidx.security.crypto.EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
        )
    }

    private fun putSecure(p: android.content.SharedPreferences, key: String, value: String) {
        // If SecureStore.encrypt returns null, the plain value is stored. getSecure mirrors this
        // by returning the raw string when decrypt gives null.
        val stored = if (useKeystore) SecureStore.encrypt(value) ?: value else value
        p.edit().putString(key, stored).commit()
    }

    private fun getSecure(p: android.content.SharedPreferences, key: String): String? {
        val raw = p.getString(key, null) ?: return null
        return if (useKeystore) SecureStore.decrypt(raw) ?: raw else raw
    }

    // Mac-artige Player-ID: aus dem Geräte-Seed deterministisch abgeleitet, Kennzeichnung source=hw-v1.
    // Fallback (keine Seed verfügbar): Zufalls-MAC, source=random.
    @Synchronized
    fun playerId(ctx: Context): String {
        val p = prefs(ctx)
        // A stored ID is returned as is, so the ID stays the same across calls until clear()
        // removes it.
        getSecure(p, K_PLAYER_ID)?.let { return it }

        val seed = PlayerIdentity.deviceSeed(ctx)
        val (mac, source) = if (seed.isNotEmpty()) {
            PlayerIdentity.derivePlayerId(seed) to "hw-v1"
        } else {
            val b = ByteArray(6).also { SecureRandom().nextBytes(it) }
            // Clears the multicast bit and sets the locally-administered bit of the first octet,
            // e.g. 0x01 becomes 0x02.
            b[0] = ((b[0].toInt() and 0xFE) or 0x02).toByte() // lokal administriert, unicast
            // Six uppercase hex octets joined by colons, always 17 characters.
            b.joinToString(":") { "%02X".format(it.toInt() and 0xFF) } to "random"
        }
        putSecure(p, K_PLAYER_ID, mac)
        putSecure(p, K_PLAYER_ID_SOURCE, source)
        return mac
    }

    // Lokales Geräte-Passwort (12 Zeichen, ohne verwechselbare Zeichen, alphanumerisch).
    // Wird beim ersten Zugriff erzeugt und dann gespeichert. Reset via clear().
    @Synchronized
    fun pairingPw(ctx: Context): String {
        val p = prefs(ctx)
        getSecure(p, K_PAIRING_PW)?.let { return it }
        val alphabet = "ABCDEFGHJKLMNPQRSTUVWXYZabcdefghjkmnpqrstuvwxyz23456789"
        val rnd = SecureRandom()
        val bytes = ByteArray(12).also { rnd.nextBytes(it) }
        // floorMod maps signed bytes (-128..127) onto indices 0..54 of the 55-character alphabet,
        // e.g. byte -1 gives index 54, '9'.
        val pw = bytes.map { alphabet[Math.floorMod(it.toInt(), alphabet.length)] }.joinToString("")
        putSecure(p, K_PAIRING_PW, pw)
        return pw
    }

    fun save(ctx: Context, url: String, user: String, pass: String) =
        saveAll(ctx, listOf(Creds(url, user, pass)))

    // Speichert alle Provider als JSON-Liste. Der erste Provider wird zusätzlich
    // in die Einzel-Keys (K_URL/K_USER/K_PASS) geschrieben, die load() liest.
    fun saveAll(ctx: Context, providers: List<Creds>) {
        val arr = JSONArray()
        providers.forEach { c ->
            arr.put(JSONObject().put("url", c.url).put("user", c.user).put("pass", c.pass).put("epg", c.epgUrl))
        }
        val p = prefs(ctx)
        // The list keeps url and user untrimmed, while the single-provider keys below store
        // trimmed values.
        putSecure(p, K_PROVIDERS, arr.toString())
        // Write first provider into the single-provider keys
        // so code paths reading those keys still work.
        providers.firstOrNull()?.let { first ->
            val legacy = prefs(ctx)
            putSecure(legacy, K_URL, first.url.trim().trimEnd('/'))
            putSecure(legacy, K_USER, first.user.trim())
            putSecure(legacy, K_PASS, first.pass)
        }
    }

    fun load(ctx: Context): Creds? {
        val p = prefs(ctx)
        // If any one of the three keys is missing, no provider is returned.
        val u = getSecure(p, K_URL) ?: return null
        val usr = getSecure(p, K_USER) ?: return null
        val pw = getSecure(p, K_PASS) ?: return null
        return Creds(u, usr, pw)
    }

    // Returns ALL configured providers.
    fun loadAll(ctx: Context): List<Creds> {
        val p = prefs(ctx)
        val raw = getSecure(p, K_PROVIDERS)
        // Once a list is stored, the single-provider keys are not read here, even when the list is
        // empty or fails to parse.
        if (raw != null) {
            return try {
                val arr = JSONArray(raw)
                (0 until arr.length()).map { i ->
                    val o = arr.getJSONObject(i)
                    // A missing "epg" gives an empty EPG URL. A missing url, user or pass throws,
                    // and the whole list comes back empty.
                    Creds(o.getString("url"), o.getString("user"), o.getString("pass"), o.optString("epg", ""))
                }
            } catch (_: Throwable) { emptyList() }
        }
        // Fallback to single-provider storage if no list is stored.
        val single = load(ctx)
        return if (single != null) listOf(single) else emptyList()
    }

    // Löscht ALLE Secrets inkl. Player-ID. commit() synchron,
    // damit die Daten beim Prozess-Tod nicht mehr existieren.
    fun clear(ctx: Context): Boolean = prefs(ctx).edit().clear().commit()

    data class Creds(val url: String, val user: String, val pass: String, val epgUrl: String = "") {
        // Identifies a provider by URL and user only, so two entries differing just in password
        // share a key.
        val key: String get() = "$url|$user"
        fun streamUrl(streamId: String, ext: String = "m3u8") =
            "$url/live/$user/$pass/$streamId.$ext"
        fun movieUrl(streamId: String, ext: String = "mp4") =
            "$url/movie/$user/$pass/$streamId.$ext"
        fun seriesUrl(episodeId: String, ext: String = "mp4") =
            "$url/series/$user/$pass/$episodeId.$ext"
        // Xtream Timeshift: Catch-up/Archiv-Stream ab startEpoch für durationHours.
        fun timeshiftUrl(streamId: String, startEpoch: Long, durationHours: Int) =
            "$url/timeshift/$user/$pass/$durationHours/$startEpoch/$streamId.m3u8"
    }
}
