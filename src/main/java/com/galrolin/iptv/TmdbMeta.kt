/*
 * posterUrl trims the id and returns a cached poster URL when one exists; otherwise it calls
 * fetchMovie, which does an HTTPS GET on BASE plus the id and parses the JSON body into MovieMeta.
 * posterCache is a ConcurrentHashMap and stores only non-null posters, so a failed lookup is tried
 * again on the next call.
 */
package com.galrolin.iptv

import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.ConcurrentHashMap

import javax.net.ssl.HttpsURLConnection

import org.json.JSONArray
import org.json.JSONObject

/**
 * Fetches TMDb movie metadata through the panel's proxy endpoint.
 * Any failure yields null.
 */
object TmdbMeta {
    private const val BASE = "https://panel.example/api/v1/tmdb/movie/"
    // per-tmdbId poster-URL cache
    private val posterCache = ConcurrentHashMap<String, String>()

    data class MovieMeta(
        val overview: String?,
        val runtime: Int?,
        val genres: List<String>,
        val tagline: String?,
        val backdrop: String?,   // full TMDb image URL (w780)
        val poster: String?,     // full TMDb image URL (w342)
    )

    /**
     * A non-200 status, a network error or any parse exception all end in the catch.
     */
    fun fetchMovie(tmdbId: String): MovieMeta? = try {
        val url = URL(BASE + tmdbId.trim())
        val conn = (url.openConnection() as HttpsURLConnection).apply {
            // Connect and read each time out after 6000 ms.
            connectTimeout = 6000; readTimeout = 6000
        }
        if (conn.responseCode != HttpURLConnection.HTTP_OK) null
        else {
            val body = conn.inputStream.bufferedReader().readText()
            val o = JSONObject(body)

            val genres = mutableListOf<String>()
            // A missing genres array gives an empty list, not null.
            val ga = o.optJSONArray("genres") ?: JSONArray()
            for (k in 0 until ga.length()) {
                genres += ga.getJSONObject(k).optString("name")
            }
            // optString returns an empty string for a missing key, so a missing or blank overview
            // becomes null.
            val overview = o.optString("overview").let { if (it.isNotBlank()) it else null }
            // A runtime that is not a number makes getInt throw, and then the whole result is
            // null.
            val runtime = if (o.has("runtime") && !o.isNull("runtime")) o.getInt("runtime") else null
            val tagline = o.optString("tagline").let { if (it.isNotBlank()) it else null }
            val backdrop = o.optString("backdrop_path").let { if (it.isBlank()) null else "https://image.tmdb.org/t/p/w780$it" }
            val poster = o.optString("poster_path").let { if (it.isBlank()) null else "https://image.tmdb.org/t/p/w342$it" }
            MovieMeta(overview, runtime, genres, tagline, backdrop, poster)
        }
    } catch (_: Throwable) {
        null
    }

    fun posterUrl(tmdbId: String): String? {
        val id = tmdbId.trim()
        if (id.isBlank()) return null
        posterCache[id]?.let { return it }
        // A failed fetch or a missing poster returns null and is not cached.
        val p = fetchMovie(id)?.poster ?: return null
        posterCache[id] = p
        return p
    }
}
