// Stand-in data model: reads stubs/catalogue.json (the one data file of all stand-ins) and computes
// from it what the servers answer: today's programmes per channel, XMLTV documents, line lists.
package com.galrolin.iptv.stubs

import com.google.gson.Gson
import com.google.gson.JsonObject
import java.io.File
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter

class Account(val username: String, val password: String, val status: String, val exp_date: String?, val max_connections: Int?)
class Cat(val category_id: String, val category_name: String)
class Channel(val stream_id: Int, val num: Int, val name: String, val stream_icon: String?, val epg_channel_id: String?,
              val category_id: String, val added: String?, val shows: List<String>?)
class EpgPwChannel(val id: String, val display_name: String, val shows: List<String>)
class Movie(val stream_id: Int, val num: Int, val name: String, val category_id: String, val container_extension: String,
            val stream_icon: String?, val rating: Double?, val added: String?, val tmdb: String?, val trailer: String?,
            val plot: String?, val duration_secs: Int)
class Episode(val id: String, val title: String, val plot: String?, val duration_secs: Int, val container_extension: String)
class Season(val season_number: Int, val name: String, val episodes: List<Episode>)
class Series(val series_id: Int, val num: Int, val name: String, val cover: String, val plot: String?, val cast: String?,
             val genre: String?, val releaseDate: String?, val rating: Double?, val category_id: String,
             val youtube_trailer: String?, val seasons: List<Season>)
/** no_epg: the panel gives this line without an EPG link. */
class Line(val label: String, val account: String, val no_epg: Boolean = false)
class Player(val mac: String, val pairing_password: String, val security_password: String?, val iterations: Int?,
             val active: Boolean, val lines: List<Line>)
class Settings(val slot_minutes: Int, val epg_days: Int, val live_ts_seconds: Int, val short_epg_limit: Int)

/** One programme slot, times in epoch seconds. */
class Slot(val start: Long, val stop: Long, val title: String, val desc: String)

class Catalogue(
    val settings: Settings, val accounts: List<Account>, val live_categories: List<Cat>, val channels: List<Channel>,
    val epg_pw: List<EpgPwChannel>, val vod_categories: List<Cat>, val movies: List<Movie>,
    val tmdb: Map<String, JsonObject>, val series_categories: List<Cat>, val series: List<Series>,
    val players: MutableList<Player>,
) {
    /** Raw text, to tell which image paths the data names. */
    @Transient var text: String = ""

    /** The panel's site: a user enters the player id and pairing password the app shows; the player gets the demo line. */
    fun register(mac: String, pairingPassword: String, securityPassword: String? = null) {
        players.removeAll { it.mac.equals(mac, ignoreCase = true) }
        players += Player(mac, pairingPassword, securityPassword, 20_000, true, listOf(Line("Stand-in Xtream", "demo")))
    }

    fun account(user: String?, pass: String?) = accounts.firstOrNull { it.username == user && it.password == pass }
    fun episodes() = series.flatMap { s -> s.seasons.flatMap { it.episodes } }

    /** Slots of the current UTC day (and following days per settings), titles cycling through [shows]. */
    fun slots(shows: List<String>, label: String, now: Instant = Instant.now()): List<Slot> {
        if (shows.isEmpty()) return emptyList()
        val day0 = LocalDate.ofInstant(now, ZoneOffset.UTC).atStartOfDay(ZoneOffset.UTC).toEpochSecond()
        val step = settings.slot_minutes * 60L
        val count = (settings.epg_days * 86400L / step).toInt()
        return (0 until count).map { i ->
            val t = shows[i % shows.size]
            val s = day0 + i * step
            Slot(s, s + step, t, "$t – $label, ${HHMM.format(Instant.ofEpochSecond(s))} Uhr")
        }
    }

    fun slots(c: Channel) = slots(c.shows.orEmpty(), c.name)

    /** XMLTV of the channels that have an epg id (provider guide), or of the epg.pw section. */
    fun xmltv(epgPw: Boolean): String {
        val sb = StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<tv generator-info-name=\"stubs\">\n")
        val chans: List<Triple<String, String, List<Slot>>> = if (epgPw)
            epg_pw.map { Triple(it.id, it.display_name, slots(it.shows, it.display_name)) }
        else channels.filter { !it.epg_channel_id.isNullOrBlank() }.map { Triple(it.epg_channel_id!!, it.name, slots(it)) }
        chans.forEach { (id, name, _) ->
            sb.append("  <channel id=\"${esc(id)}\"><display-name lang=\"de\">${esc(name)}</display-name></channel>\n")
        }
        chans.forEach { (id, _, slots) ->
            slots.forEach {
                sb.append("  <programme start=\"${xt(it.start)}\" stop=\"${xt(it.stop)}\" channel=\"${esc(id)}\">")
                    .append("<title lang=\"de\">${esc(it.title)}</title><desc lang=\"de\">${esc(it.desc)}</desc></programme>\n")
            }
        }
        return sb.append("</tv>\n").toString()
    }

    companion object {
        val HHMM: DateTimeFormatter = DateTimeFormatter.ofPattern("HH:mm").withZone(ZoneOffset.UTC)
        val XT: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyyMMddHHmmss").withZone(ZoneOffset.UTC)
        fun xt(sec: Long) = XT.format(Instant.ofEpochSecond(sec)) + " +0000"
        fun esc(s: String) = s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")

        fun load(file: File): Catalogue {
            val text = file.readText()
            return Gson().fromJson(text, Catalogue::class.java).also { it.text = text }
        }
    }
}
