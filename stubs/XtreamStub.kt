// Stand-in for the user's Xtream-Codes IPTV panel (plain HTTP on 127.0.0.1): player_api.php with its
// actions, xmltv.php, and the stream paths /live/, /movie/, /series/, /timeshift/ (+ /hls/ segments).
// Every answer is computed from the catalogue; the media comes from MediaGen.
package com.galrolin.iptv.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.Base64

class XtreamStub(private val cat: Catalogue, port: Int) {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 50)
    val port: Int get() = server.address.port
    val baseUrl: String get() = "http://127.0.0.1:$port"

    init {
        server.executor = Http.pool("xtream-stub")
        server.createContext("/") { ex -> Http.guard(ex) { route(ex) } }
        server.start()
    }

    fun stop() = server.stop(0)

    private fun route(ex: HttpExchange) {
        val path = ex.requestURI.path
        val q = Http.query(ex)
        val seg = path.trim('/').split('/')
        when {
            path == "/player_api.php" -> playerApi(ex, q)
            path == "/xmltv.php" -> {
                if (active(q["username"], q["password"]) == null) return Http.send(ex, 403, "text/plain", "forbidden")
                Http.send(ex, 200, "application/xml; charset=utf-8", cat.xmltv(epgPw = false))
            }
            seg.size == 4 && seg[0] in setOf("live", "movie", "series") -> stream(ex, seg[0], seg[1], seg[2], seg[3])
            seg.size == 5 && seg[0] == "hls" -> {
                if (active(seg[1], seg[2]) == null) return Http.send(ex, 403, "text/plain", "forbidden")
                channel(seg[3]) ?: return Http.send(ex, 404, "text/plain", "no such channel")
                val s = seg[4].removeSuffix(".ts").toLongOrNull() ?: return Http.send(ex, 404, "text/plain", "bad segment")
                val g = MediaGen.SEGMENT_GROUPS
                Http.ranged(ex, "video/mp2t", g * MediaGen.GROUP_BYTES) { out, a, b -> MediaGen.writeTs(out, s * g, g, a, b) }
            }
            seg.size == 6 && seg[0] == "timeshift" -> timeshift(ex, seg)
            else -> Http.send(ex, 404, "text/plain", "not found")
        }
    }

    private fun active(u: String?, p: String?) = cat.account(u, p)?.takeIf { it.status.equals("Active", true) }
    private fun channel(id: String) = cat.channels.firstOrNull { it.stream_id.toString() == id }

    private fun playerApi(ex: HttpExchange, q: Map<String, String>) {
        val acc = cat.account(q["username"], q["password"])
        val action = q["action"]
        val denied = mapOf("user_info" to mapOf("auth" to 0))
        if (acc == null || (action != null && !acc.status.equals("Active", true))) return Http.json(ex, denied)
        val catId = q["category_id"]
        fun <T> List<T>.inCat(id: (T) -> String) = if (catId.isNullOrBlank()) this else filter { id(it) == catId }
        val now = Instant.now()
        val body: Any = when (action) {
            // No connection count is kept, so active_cons is always "0" and created_at is a fixed
            // value, and max_connections is only reported, never enforced; a real panel counts
            // each open stream against that limit.
            null -> mapOf(
                "user_info" to mapOf("username" to acc.username, "password" to acc.password, "message" to "", "auth" to 1,
                    "status" to acc.status, "exp_date" to acc.exp_date, "is_trial" to "0", "active_cons" to "0",
                    "created_at" to "1704067200", "max_connections" to (acc.max_connections ?: 1).toString(),
                    "allowed_output_formats" to listOf("m3u8", "ts")),
                "server_info" to mapOf("url" to "127.0.0.1", "port" to port.toString(), "https_port" to "",
                    "server_protocol" to "http", "rtmp_port" to "", "timezone" to "UTC",
                    "timestamp_now" to now.epochSecond, "time_now" to TIME.format(now)))
            "get_live_categories" -> cats(cat.live_categories)
            "get_vod_categories" -> cats(cat.vod_categories)
            "get_series_categories" -> cats(cat.series_categories)
            "get_live_streams" -> cat.channels.inCat { it.category_id }.map {
                // Every channel is sent with tv_archive 1 and a one-day archive duration, whatever
                // the catalogue holds, while a real panel sets these per channel and gives 0 where
                // a channel has no catch-up.
                mapOf("num" to it.num, "name" to it.name, "stream_type" to "live", "stream_id" to it.stream_id,
                    "stream_icon" to it.stream_icon.orEmpty(), "epg_channel_id" to it.epg_channel_id.orEmpty(),
                    "added" to it.added.orEmpty(), "category_id" to it.category_id, "custom_sid" to "", "tv_archive" to 1,
                    "direct_source" to "", "tv_archive_duration" to 1)
            }
            "get_vod_streams" -> cat.movies.inCat { it.category_id }.map {
                mapOf("num" to it.num, "name" to it.name, "stream_type" to "movie", "stream_id" to it.stream_id,
                    "stream_icon" to it.stream_icon.orEmpty(), "rating" to (it.rating ?: 0.0).toString(),
                    "rating_5based" to (it.rating ?: 0.0) / 2, "added" to it.added.orEmpty(), "category_id" to it.category_id,
                    "container_extension" to it.container_extension, "custom_sid" to "", "direct_source" to "",
                    "tmdb" to it.tmdb.orEmpty(), "trailer" to it.trailer.orEmpty(), "plot" to it.plot.orEmpty())
            }
            "get_vod_info" -> cat.movies.firstOrNull { it.stream_id.toString() == q["vod_id"] }?.let {
                mapOf("info" to mapOf("tmdb_id" to it.tmdb.orEmpty(), "name" to it.name, "plot" to it.plot.orEmpty(),
                    "movie_image" to it.stream_icon.orEmpty(), "rating" to (it.rating ?: 0.0).toString(),
                    "duration_secs" to it.duration_secs, "duration" to hms(it.duration_secs)),
                    "movie_data" to mapOf("stream_id" to it.stream_id, "name" to it.name, "added" to it.added.orEmpty(),
                        "category_id" to it.category_id, "container_extension" to it.container_extension))
            } ?: mapOf("info" to emptyList<Any>(), "movie_data" to emptyList<Any>())
            "get_series" -> cat.series.inCat { it.category_id }.map {
                // last_modified and episode_run_time are fixed values here and director is always
                // empty, for every series, rather than taken from each series' own data.
                mapOf("num" to it.num, "name" to it.name, "series_id" to it.series_id, "cover" to it.cover,
                    "plot" to it.plot.orEmpty(), "cast" to it.cast.orEmpty(), "director" to "", "genre" to it.genre.orEmpty(),
                    "releaseDate" to it.releaseDate.orEmpty(), "last_modified" to "1764547200",
                    "rating" to (it.rating ?: 0.0).toString(), "rating_5based" to (it.rating ?: 0.0) / 2,
                    "backdrop_path" to emptyList<String>(), "youtube_trailer" to it.youtube_trailer.orEmpty(),
                    "episode_run_time" to "45", "category_id" to it.category_id)
            }
            "get_series_info" -> seriesInfo(q["series_id"])
            "get_short_epg", "get_simple_data_table" -> {
                val c = channel(q["stream_id"].orEmpty())
                val limit = q["limit"]?.toIntOrNull() ?: cat.settings.short_epg_limit
                val slots = if (c == null || c.epg_channel_id.isNullOrBlank()) emptyList()
                    else cat.slots(c).filter { it.stop > now.epochSecond }.let { if (action == "get_short_epg") it.take(limit) else it }
                mapOf("epg_listings" to slots.map { s ->
                    mapOf("id" to "${c!!.stream_id}${s.start}", "epg_id" to "1", "title" to b64(s.title), "lang" to "de",
                        "start" to TIME.format(Instant.ofEpochSecond(s.start)), "end" to TIME.format(Instant.ofEpochSecond(s.stop)),
                        "description" to b64(s.desc), "channel_id" to c.epg_channel_id,
                        "start_timestamp" to s.start.toString(), "stop_timestamp" to s.stop.toString())
                })
            }
            else -> emptyList<Any>()
        }
        Http.json(ex, body)
    }

    private fun cats(l: List<Cat>) = l.map { mapOf("category_id" to it.category_id, "category_name" to it.category_name, "parent_id" to 0) }

    private fun seriesInfo(id: String?): Any {
        val s = cat.series.firstOrNull { it.series_id.toString() == id }
            ?: return mapOf("seasons" to emptyList<Any>(), "info" to emptyMap<String, Any>(), "episodes" to emptyMap<String, Any>())
        return mapOf(
            "seasons" to s.seasons.map { mapOf("season_number" to it.season_number, "name" to it.name,
                "episode_count" to it.episodes.size, "cover" to s.cover, "air_date" to s.releaseDate.orEmpty()) },
            "info" to mapOf("name" to s.name, "cover" to s.cover, "plot" to s.plot.orEmpty(), "cast" to s.cast.orEmpty(),
                "genre" to s.genre.orEmpty(), "releaseDate" to s.releaseDate.orEmpty(), "rating" to (s.rating ?: 0.0).toString(),
                "category_id" to s.category_id, "youtube_trailer" to s.youtube_trailer.orEmpty()),
            "episodes" to s.seasons.associate { season ->
                season.season_number.toString() to season.episodes.mapIndexed { i, e ->
                    val info = mapOf("movie_image" to s.cover, "cover_big" to s.cover, "plot" to e.plot.orEmpty(),
                        "duration_secs" to e.duration_secs, "duration" to hms(e.duration_secs))
                    // plot/movie_image/cover_big also at the top level, where the app's SeriesEpisode reads them
                    mapOf("id" to e.id, "episode_num" to i + 1, "title" to e.title, "container_extension" to e.container_extension,
                        "season" to season.season_number, "added" to "1764547200", "info" to info) + info.minus("duration_secs")
                }
            })
    }

    /** /live|movie|series/<user>/<pass>/<id>.<ext> */
    private fun stream(ex: HttpExchange, kind: String, user: String, pass: String, file: String) {
        if (active(user, pass) == null) return Http.send(ex, 403, "text/plain", "forbidden")
        val id = file.substringBeforeLast('.'); val ext = file.substringAfterLast('.', "")
        if (kind == "live") {
            channel(id) ?: return Http.send(ex, 404, "text/plain", "no such channel")
            val nowMs = Instant.now().toEpochMilli()
            return when (ext) {
                "m3u8" -> Http.send(ex, 200, "application/vnd.apple.mpegurl",
                    MediaGen.playlist("http://${host(ex)}/hls/$user/$pass/$id", nowMs / MediaGen.SEGMENT_MS - 5, 5, false))
                "ts" -> { val n = MediaGen.groupsFor(cat.settings.live_ts_seconds.toLong()); val g0 = MediaGen.groupAt(nowMs)
                    Http.ranged(ex, "video/mp2t", n * MediaGen.GROUP_BYTES) { out, a, b -> MediaGen.writeTs(out, g0, n, a, b) } }
                else -> Http.send(ex, 404, "text/plain", "unknown format")
            }
        }
        val (secs, have) = if (kind == "movie") cat.movies.firstOrNull { it.stream_id.toString() == id }?.let { it.duration_secs to it.container_extension } ?: (0 to null)
            else cat.episodes().firstOrNull { it.id == id }?.let { it.duration_secs to it.container_extension } ?: (0 to null)
        if (have == null || have != ext) return Http.send(ex, 404, "text/plain", "not found")
        media(ex, ext, 0, secs.toLong())
    }

    /** /timeshift/<user>/<pass>/<hours>/<start>/<id>.<ext>; start is epoch seconds or yyyy-MM-dd:HH-mm (UTC). */
    private fun timeshift(ex: HttpExchange, seg: List<String>) {
        if (active(seg[1], seg[2]) == null) return Http.send(ex, 403, "text/plain", "forbidden")
        val id = seg[5].substringBeforeLast('.'); val ext = seg[5].substringAfterLast('.', "")
        channel(id) ?: return Http.send(ex, 404, "text/plain", "no such channel")
        val hours = seg[3].toLongOrNull()?.coerceIn(1, 24) ?: return Http.send(ex, 400, "text/plain", "bad duration")
        val start = seg[4].toLongOrNull() ?: runCatching {
            LocalDateTime.parse(seg[4], DateTimeFormatter.ofPattern("yyyy-MM-dd:HH-mm")).toEpochSecond(ZoneOffset.UTC)
        }.getOrNull() ?: return Http.send(ex, 400, "text/plain", "bad start")
        if (ext == "m3u8") {
            val first = start * 1000 / MediaGen.SEGMENT_MS
            val count = (hours * 3600_000 + MediaGen.SEGMENT_MS - 1) / MediaGen.SEGMENT_MS
            return Http.send(ex, 200, "application/vnd.apple.mpegurl",
                MediaGen.playlist("http://${host(ex)}/hls/${seg[1]}/${seg[2]}/$id", first, count, true))
        }
        if (ext != "ts") return Http.send(ex, 404, "text/plain", "unknown format")
        media(ex, "ts", MediaGen.groupAt(start * 1000), hours * 3600)
    }

    private fun media(ex: HttpExchange, ext: String, g0: Long, secs: Long) = when (ext) {
        "mp3" -> Http.ranged(ex, "audio/mpeg", MediaGen.mp3Size(secs)) { out, a, b -> MediaGen.writeMp3(out, a, b) }
        else -> { val n = MediaGen.groupsFor(secs)
            Http.ranged(ex, "video/mp2t", n * MediaGen.GROUP_BYTES) { out, a, b -> MediaGen.writeTs(out, g0, n, a, b) } }
    }

    private fun host(ex: HttpExchange) = ex.requestHeaders.getFirst("Host") ?: "127.0.0.1:$port"
    private fun b64(s: String) = Base64.getEncoder().encodeToString(s.toByteArray())
    private fun hms(s: Int) = "%02d:%02d:%02d".format(s / 3600, s / 60 % 60, s % 60)

    companion object {
        val TIME: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").withZone(ZoneOffset.UTC)
    }
}
