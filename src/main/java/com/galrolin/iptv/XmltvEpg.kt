/*
 * Keeps three in-memory EPG indexes built from XMLTV files: the provider feed keyed by channel id,
 * an optional extra feed keyed by channel id and normalized display name, and a fixed gzip
 * fallback feed keyed by normalized name. Each loader runs on Dispatchers.IO. It downloads into a
 * .part file in the app files directory when the cached copy is stale, renames that over the cache
 * file, then streams it through a pull parser. The parser groups programmes per key, sorts them by
 * start, records an end time and swaps the result into its map under that map's lock. Lookups
 * check the matching end time with deckt, then search the sorted list; bestNowAndNext and
 * programmesInRange try provider, extra and fallback in that order.
 */
package com.galrolin.iptv

import android.content.Context
import android.util.Log
import java.io.BufferedInputStream
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.zip.GZIPInputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserFactory

/** Ein EPG-Eintrag (Sendung) eines Kanals, Zeiten als Epoch-Millisekunden (UTC). */
data class XmltvProgramme(val start: Long, val stop: Long, val title: String, val description: String?)

/**
 * Streaming-XMLTV-Parser. Parst die Datei per Pull-Parsing, OHNE sie
 * komplett in den Speicher zu laden. Je channel-id wird die nach Startzeit
 * sortierte Sendungsliste im RAM gehalten.
 */
object XmltvEpg {
    /**
     * Channel id to programme list sorted by start. parse replaces whole lists and never mutates
     * one after insertion, so a list fetched under the lock can be read afterwards without it.
     */
    private val index = HashMap<String, List<XmltvProgramme>>()
    /** Fallback-Index aus oeffentlichem Gratis-EPG (epg.pw), per Sendername indiziert. */
    private val fallbackIndex = HashMap<String, List<XmltvProgramme>>()
    /**
     * Grace window of 15 minutes: a source still counts as covering "now" while its end time lies
     * later than now minus this value.
     */
    private const val RAND_MS = 15L * 60L * 1000L
    /**
     * End times are 0 until the matching parse succeeds and again after clearCache, so deckt
     * reports false for that source.
     */
    @Volatile private var providerEndMs = 0L
    @Volatile private var extraEndMs = 0L
    @Volatile private var fallbackEndMs = 0L

    /** Zusatz-EPG (externe XMLTV-URL), per channel-id und normalisiertem Sendernamen indiziert. */
    private val extraIndex = HashMap<String, MutableList<XmltvProgramme>>()
    /**
     * Guard against two concurrent ensureExtraLoaded runs; it is set and tested under the object
     * monitor.
     */
    @Volatile private var extraLoading = false

    /** Zeitpunkt der letzten erfolgreichen Aktualisierung. */
    var lastRefreshMs: Long = 0L
        /**
         * Written only on the normal success path of ensureLoaded; the recovery parse in its catch
         * block leaves it unchanged.
         */
        private set

    /**
     * loaded means the provider index was built; loading guards ensureLoaded against running twice
     * at the same time.
     */
    @Volatile private var loaded = false
    @Volatile private var loading = false

    /**
     * Reflects only the provider index; the extra and fallback indexes are not considered.
     */
    fun isReady() = loaded

    /**
     * Returns whether a provider index is available: at once when already loaded and not forced,
     * otherwise after downloading if needed and parsing.
     */
    suspend fun ensureLoaded(ctx: Context, xmltvUrl: String, forceRefresh: Boolean = false): Boolean =
        withContext(Dispatchers.IO) {
            if (loaded && !forceRefresh) return@withContext true
            // Check-and-set under the object monitor, so only one caller downloads; a concurrent
            // caller gets the current loaded value without waiting for the running load.
            synchronized(this@XmltvEpg) { if (loading) return@withContext loaded; loading = true }
            try {
                val f = File(ctx.filesDir, "xmltv.xml")
                // The cache counts as stale after 12 hours, e.g. a file modified 13 hours ago
                // triggers a new download.
                val needDownload = !f.exists() || (System.currentTimeMillis() - f.lastModified()) > 12L * 3600_000L
                if (forceRefresh || needDownload) {
                    // Query (Zugangsdaten) nicht ins Log schreiben
                    Log.d("GalrolinIPTV", "XMLTV Download start: ${xmltvUrl.substringBefore("?")}")
                    // Writing to a separate .part file keeps the previous complete xmltv.xml in
                    // place if the download throws, so the catch block can still parse it.
                    val tmp = File(ctx.filesDir, "xmltv.xml.part")
                    URL(xmltvUrl).openStream().use { inp ->
                        tmp.outputStream().use { out -> inp.copyTo(out, 64 * 1024) }
                    }
                    // Only a fully copied download replaces the cache file.
                    tmp.renameTo(f)
                    Log.d("GalrolinIPTV", "XMLTV Download ok: ${f.length()} bytes")
                }
                // Parses the file whether it was just downloaded or taken from the cache.
                parse(f)
                loaded = true
                lastRefreshMs = System.currentTimeMillis()
                Log.d("GalrolinIPTV", "XMLTV Index: ${index.size} Kanäle")
                true
            } catch (e: Exception) {
                Log.e("GalrolinIPTV", "XMLTV Load fehlgeschlagen", e)
                // Fallback: vorhandene (alte) Datei trotzdem parsen
                loaded = try {
                    val f = File(ctx.filesDir, "xmltv.xml"); if (f.exists()) { parse(f); true } else false
                } catch (e2: Exception) { false }
                loaded
            } finally {
                // Releases the guard on every path, including the early recovery return.
                loading = false
            }
        }

    /**
     * Streams the provider XMLTV and rebuilds the channel-id index from programme elements,
     * ignoring channel definitions.
     */
    private fun parse(file: File) {
        val progs = HashMap<String, MutableList<XmltvProgramme>>()
        val factory = XmlPullParserFactory.newInstance()
        factory.isNamespaceAware = false
        val parser = factory.newPullParser()
        file.inputStream().use { input ->
            parser.setInput(input, "utf-8")
            // Per-programme state is held in locals, because programme attributes arrive at the
            // start tag while title and desc text arrive later as separate events.
            var event = parser.eventType
            var cur: String? = null
            var curStart = 0L
            var curStop = 0L
            var title: String? = null
            var desc: String? = null
            var inTitle = false
            var inDesc = false
            while (event != XmlPullParser.END_DOCUMENT) {
                when (event) {
                    XmlPullParser.START_TAG -> {
                        when (parser.name) {
                            "programme" -> {
                                cur = parser.getAttributeValue(null, "channel")
                                // A missing or unreadable start becomes 0, which makes the end-tag
                                // check drop the entry; a stop of 0 is kept.
                                curStart = parseXmltvTime(parser.getAttributeValue(null, "start"))
                                curStop = parseXmltvTime(parser.getAttributeValue(null, "stop"))
                                // Clearing here stops the title or description of the previous
                                // programme from carrying over into one that has none.
                                title = null; desc = null
                            }
                            "title" -> inTitle = true
                            "desc" -> inDesc = true
                        }
                    }
                    // Each text event inside title or desc replaces the earlier value, so the
                    // latest text event wins.
                    XmlPullParser.TEXT -> {
                        if (inTitle) title = parser.text
                        if (inDesc) desc = parser.text
                    }
                    XmlPullParser.END_TAG -> {
                        when (parser.name) {
                            "title" -> inTitle = false
                            "desc" -> inDesc = false
                            "programme" -> {
                                val c = cur
                                // Entries without a channel, a title or a positive start are
                                // skipped.
                                if (c != null && title != null && curStart > 0L) {
                                    progs.getOrPut(c) { ArrayList() }
                                        .add(XmltvProgramme(curStart, curStop, title.trim(), desc?.trim()))
                                }
                                // Flags are reset at the programme end as well, so text after it
                                // is not taken as title or desc.
                                inTitle = false; inDesc = false
                            }
                        }
                    }
                }
                event = parser.next()
            }
        }
        // Pro Kanal chronologisch sortieren
        progs.values.forEach { if (it.size > 1) it.sortBy { p -> p.start } }
        // Takes the stop of each channel's latest-starting entry and keeps the maximum, e.g.
        // channel A ending 20:00 and B ending 23:00 gives 23:00; no programmes gives 0.
        providerEndMs = progs.values.maxOfOrNull { v -> v.lastOrNull()?.stop ?: 0L } ?: 0L
        // Clear and refill happen under the map lock, so locked readers see either the old or the
        // new content.
        synchronized(index) { index.clear(); index.putAll(progs) }
    }

    /** "20260522180000 +0200" -> Epoch ms. */
    private fun parseXmltvTime(s: String?): Long {
        if (s == null) return 0L
        return try {
            // Keeps the 14 digits of yyyyMMddHHmmss before the first space.
            val main = s.substringBefore(" ").take(14)
            // Zonen-Offset in Sekunden aus "+hhmm" bzw. "-hhmm"
            var offsetSec = 0
            // The minus sign is only looked for from index 9 onward; strings shorter than nine
            // characters throw here and end as 0 through the catch.
            if (s.contains("+")) {
                val tz = s.substringAfterLast("+")
                val h = (tz.take(2).toIntOrNull() ?: 0)
                val m = (tz.drop(2).take(2).toIntOrNull() ?: 0)
                offsetSec = m * 60 + h * 3600
            } else if (s.substring(9).contains("-")) {
                val tz = s.substringAfterLast("-")
                val h = (tz.take(2).toIntOrNull() ?: 0)
                val m = (tz.drop(2).take(2).toIntOrNull() ?: 0)
                offsetSec = -(h * 3600 + m * 60)
            }
            // A new SimpleDateFormat per call, since that class is not thread-safe. It parses as
            // UTC so that only the explicit offset shifts the result.
            val fmt = SimpleDateFormat("yyyyMMddHHmmss", Locale.US)
            fmt.timeZone = TimeZone.getTimeZone("UTC")
            // A null parse result also gives 0, which callers treat as "no time".
            val base = fmt.parse(main)?.time ?: return 0L
            // Offset abziehen -> echte UTC-Zeit
            base - offsetSec * 1000L
        } catch (e: Exception) { 0L }
    }

    /**
     * Hol den deutschen Gratis-EPG (epg.pw) und lege ihn als Fallback-Index an.
     * Best-effort: schlaegt die Quelle fehl, wird nur false geliefert.
     *
     * Quelle: https://epg.pw/xmltv/epg_DE.xml.gz — gzip, daher GZIPInputStream.
     */
    suspend fun loadFallback(ctx: Context, forceRefresh: Boolean = false): Boolean =
        withContext(Dispatchers.IO) {
            try {
                // The cache file holds decompressed XML and is reused for up to 24 hours unless
                // forceRefresh is set.
                val f = File(ctx.filesDir, "epg_pw_de.xml")
                val fresh = !forceRefresh && f.exists() &&
                    (System.currentTimeMillis() - f.lastModified()) <= 24L * 3600_000L
                if (!fresh) {
                    Log.d("GalrolinIPTV", "Fallback-EPG Download: epg.pw")
                    val tmp = File(ctx.filesDir, "epg_pw_de.xml.part")
                    // The response is always run through GZIPInputStream, so a non-gzip body
                    // throws and the method returns false.
                    val conn = URL("https://epg.pw/xmltv/epg_DE.xml.gz").openConnection() as HttpURLConnection
                    // 10 s to connect, 60 s allowed between reads.
                    conn.connectTimeout = 10000
                    conn.readTimeout = 60000
                    conn.setRequestProperty("Accept-Encoding", "gzip")
                    conn.inputStream.use { inp ->
                        GZIPInputStream(inp).use { gin -> tmp.outputStream().use { out -> gin.copyTo(out, 64 * 1024) } }
                    }
                    tmp.renameTo(f)
                    Log.d("GalrolinIPTV", "Fallback-EPG ok: ${f.length()} bytes")
                }
                // Rebuilds the fallback index on every successful call, even when the file was
                // fresh.
                parseFallback(f)
                Log.d("GalrolinIPTV", "Fallback-Index: ${fallbackIndex.size} Kanäle")
                true
            } catch (e: Exception) {
                // On failure the existing fallbackIndex and fallbackEndMs stay as they were.
                Log.e("GalrolinIPTV", "Fallback-EPG fehlgeschlagen (unkritisch)", e)
                false
            }
        }

    /**
     * Lade ein zusaetzliches XMLTV von [url] (gzip oder unkomprimiert) und
     * behalte den KOMPLETTEN Programmplan je Sender. Best-effort, unkritisch.
     */
    suspend fun ensureExtraLoaded(ctx: Context, url: String,
                                  forceRefresh: Boolean = false): Boolean =
        withContext(Dispatchers.IO) {
            // A blank URL returns false without touching the cache or the index.
            if (url.isBlank()) return@withContext false
            // A concurrent caller returns whether an extra index already exists, without waiting
            // for the running load.
            synchronized(this@XmltvEpg) { if (extraLoading) return@withContext extraIndex.isNotEmpty(); extraLoading = true }
            try {
                val f = File(ctx.filesDir, "epg_extra.xml")
                val fresh = !forceRefresh && f.exists() &&
                    (System.currentTimeMillis() - f.lastModified()) <= 21_600_000L  // 6h
                if (!fresh) {
                    Log.d("GalrolinIPTV", "Zusatz-EPG Download: $url")
                    val tmp = File(ctx.filesDir, "epg_extra.xml.part")
                    val conn = URL(url).openConnection() as HttpURLConnection
                    conn.connectTimeout = 10000
                    // Read timeout of 120 s.
                    conn.readTimeout = 120000
                    conn.setRequestProperty("User-Agent", "GalrolinIPTV")
                    conn.inputStream.use { raw ->
                        // gzip oder unkomprimiert -> per Magic-Byte erkennen
                        val buf = BufferedInputStream(raw)
                        // mark and reset put the two peeked bytes back, so whichever stream is
                        // chosen still starts at byte 0; 0x1f 0x8b marks gzip data.
                        buf.mark(4)
                        val magic = ByteArray(2).also { buf.read(it) }
                        buf.reset()
                        val src = if (magic[0] == 0x1f.toByte() && magic[1] == 0x8b.toByte())
                            GZIPInputStream(buf) else buf
                        // The cached file is always stored uncompressed, so parseExtra reads it
                        // directly.
                        tmp.outputStream().use { out -> src.copyTo(out, 64 * 1024) }
                    }
                    tmp.renameTo(f)
                    Log.d("GalrolinIPTV", "Zusatz-EPG ok: ${f.length()} bytes")
                }
                parseExtra(f)
                true
            } catch (e: Exception) {
                // On failure the previous extra index stays in place.
                Log.e("GalrolinIPTV", "Zusatz-EPG fehlgeschlagen (unkritisch)", e)
                false
            } finally {
                extraLoading = false
            }
        }

    /** Parst das Zusatz-EPG: channel-id/display-name -> komplette Programm-Liste. */
    private fun parseExtra(file: File) {
        val progs = HashMap<String, MutableList<XmltvProgramme>>()
        // Channel id to the text of its display-name; with several display-names the last one
        // wins.
        val idToName = HashMap<String, String>()
        val factory = XmlPullParserFactory.newInstance()
        factory.isNamespaceAware = false
        val parser = factory.newPullParser()
        file.inputStream().use { input ->
            parser.setInput(input, "utf-8")
            var event = parser.eventType
            var cur: String? = null
            var curStart = 0L; var curStop = 0L; var title: String? = null; var desc: String? = null
            var inDisplay = false; var inTitle = false; var inDesc = false; var chanId: String? = null
            while (event != XmlPullParser.END_DOCUMENT) {
                when (event) {
                    XmlPullParser.START_TAG -> when (parser.name) {
                        "channel" -> chanId = parser.getAttributeValue(null, "id")
                        "display-name" -> inDisplay = true
                        "programme" -> {
                            cur = parser.getAttributeValue(null, "channel")
                            curStart = parseXmltvTime(parser.getAttributeValue(null, "start"))
                            curStop = parseXmltvTime(parser.getAttributeValue(null, "stop"))
                            title = null; desc = null
                        }
                        "title" -> inTitle = true
                        "desc" -> inDesc = true
                    }
                    XmlPullParser.TEXT -> {
                        // Only display-names inside a channel element are recorded, because chanId
                        // is null outside one.
                        if (inDisplay && chanId != null) idToName[chanId] = parser.text.trim()
                        if (inTitle) title = parser.text
                        if (inDesc) desc = parser.text
                    }
                    XmlPullParser.END_TAG -> when (parser.name) {
                        "display-name" -> inDisplay = false
                        "channel" -> chanId = null
                        "title" -> inTitle = false
                        "desc" -> inDesc = false
                        "programme" -> {
                            val c = cur
                            if (c != null && title != null && curStart > 0L) {
                                val sh = XmltvProgramme(curStart, curStop, title.trim(), desc?.trim())
                                // Beide Schluessel-Arten: Name (normalisiert) + channel-id
                                idToName[c]?.let { progs.getOrPut(normName(it)) { ArrayList() }.add(sh) }
                                progs.getOrPut(c) { ArrayList() }.add(sh)
                            }
                            inTitle = false; inDesc = false
                        }
                    }
                }
                event = parser.next()
            }
        }
        progs.values.forEach { if (it.size > 1) it.sortBy { p -> p.start } }
        // Both key kinds hold the same programmes, so the maximum equals the one over channel-id
        // lists alone.
        extraEndMs = progs.values.maxOfOrNull { v -> v.lastOrNull()?.stop ?: 0L } ?: 0L
        // Replaces the whole extra index under its lock.
        synchronized(extraIndex) { extraIndex.clear(); extraIndex.putAll(progs) }
        Log.d("GalrolinIPTV", "Zusatz-EPG Index: ${extraIndex.size} Einträge")
    }

    /** Streamt epg.pw (Sender = display-name) und baut name -> Sendungen. */
    private fun parseFallback(file: File) {
        val progs = HashMap<String, MutableList<XmltvProgramme>>()
        val factory = XmlPullParserFactory.newInstance()
        factory.isNamespaceAware = false
        val parser = factory.newPullParser()
        file.inputStream().use { input ->
            parser.setInput(input, "utf-8")
            var event = parser.eventType
            val idToName = HashMap<String, String>()
            var curChannel: String? = null
            var curStart = 0L; var curStop = 0L; var title: String? = null; var desc: String? = null
            var inDisplay = false; var inTitle = false; var inDesc = false; var chanId: String? = null
            while (event != XmlPullParser.END_DOCUMENT) {
                when (event) {
                    XmlPullParser.START_TAG -> when (parser.name) {
                        "channel" -> chanId = parser.getAttributeValue(null, "id")
                        "display-name" -> inDisplay = true
                        "programme" -> {
                            curChannel = parser.getAttributeValue(null, "channel")
                            curStart = parseXmltvTime(parser.getAttributeValue(null, "start"))
                            curStop = parseXmltvTime(parser.getAttributeValue(null, "stop"))
                            title = null; desc = null
                        }
                        "title" -> inTitle = true
                        "desc" -> inDesc = true
                    }
                    XmlPullParser.TEXT -> {
                        if (inDisplay && chanId != null) idToName[chanId] = parser.text.trim()
                        if (inTitle) title = parser.text
                        if (inDesc) desc = parser.text
                    }
                    XmlPullParser.END_TAG -> when (parser.name) {
                        "display-name" -> inDisplay = false
                        "channel" -> chanId = null
                        "title" -> inTitle = false
                        "desc" -> inDesc = false
                        "programme" -> {
                            val ch = curChannel
                            if (ch != null && title != null && curStart > 0L) {
                                // Normalisierter Sendername, sonst die rohe channel-id
                                val key = idToName[ch]?.let { normName(it) } ?: ch
                                progs.getOrPut(key) { ArrayList() }
                                    .add(XmltvProgramme(curStart, curStop, title.trim(), desc?.trim()))
                            }
                            inTitle = false; inDesc = false
                        }
                    }
                }
                event = parser.next()
            }
        }
        progs.values.forEach { if (it.size > 1) it.sortBy { p -> p.start } }
        fallbackEndMs = progs.values.maxOfOrNull { v -> v.lastOrNull()?.stop ?: 0L } ?: 0L
        synchronized(fallbackIndex) { fallbackIndex.clear(); fallbackIndex.putAll(progs) }
    }

    /** Vergleichs-Schluessel fuer Sendernamen (Provider vs. epg.pw unterscheiden sich). */
    fun normName(n: String): String {
        return n.lowercase()
            .replace("de - ", "").replace("de:", "").replace("de-", "")
            .replace("uhd", "").replace("fhd", "").replace("hd", "").replace("4k", "")
            .replace("ä", "a").replace("ö", "o").replace("ü", "u").replace("ß", "ss")
            .replace(".", "").replace(":", "").replace("+", "").replace("&", "")
            .replace("(", "").replace(")", "").replace("!", "").replace(" ", "")
            .trim()
    }

    /** Jetzt/Danach aus dem Fallback-Index (per Sendername). */
    fun fallbackNowAndNext(channelName: String?, now: Long = System.currentTimeMillis()): Pair<XmltvProgramme?, XmltvProgramme?> {
        // Unlike the provider and extra lookups, this one does not check freshness with deckt.
        if (channelName.isNullOrBlank()) return null to null
        val k = normName(channelName); if (k.isBlank()) return null to null
        val list = synchronized(fallbackIndex) { fallbackIndex[k] } ?: return null to null
        return nowAndNextFrom(list, now)
    }

    fun getNowAndNext(channelId: String?, now: Long = System.currentTimeMillis()): Pair<XmltvProgramme?, XmltvProgramme?> {
        if (channelId.isNullOrBlank()) return null to null
        // Provider-EPG nur anzeigen, solange er ab JETZT deckt — sonst werden
        // abgelaufene Sendungen als "Jetzt am Sender" gemeldet.
        if (!deckt(providerEndMs, now)) return null to null
        // The lock covers only the map lookup; the returned list is never mutated afterwards.
        val list = synchronized(index) { index[channelId] } ?: return null to null
        return nowAndNextFrom(list, now)
    }

    /** Alle Sendungen eines Kanals (fuer den EPG-Guide). Liste ist bereits start-sortiert. */
    fun programmesFor(channelId: String?): List<XmltvProgramme> {
        if (channelId.isNullOrBlank()) return emptyList()
        // Uses the current clock, not a caller-supplied time. The returned list is a copy made
        // under the lock.
        if (!deckt(providerEndMs)) return emptyList()
        // Kopie unter Lock -> kein "modified during iteration" beim Lesen
        return synchronized(index) { index[channelId]?.toList() } ?: emptyList()
    }

    /**
     * Aktuelle/naechste Sendung aus der Zusatzquelle, OHNE den Provider-EPG zu beruehren.
     * Matcht ueber channel-id UND -- falls dort nichts -- ueber den
     * normalisierten Sendernamen.
     */
    fun extraNowAndNext(channelId: String?, channelName: String?,
                        now: Long = System.currentTimeMillis()): Pair<XmltvProgramme?, XmltvProgramme?> {
        if (!deckt(extraEndMs, now)) return null to null            // Zusatz-EPG abgelaufen
        if (!channelId.isNullOrBlank()) {
            val l = synchronized(extraIndex) { extraIndex[channelId] }
            // An id match counts only if it yields a current or next entry; otherwise the name key
            // is tried.
            if (l != null) { val r = nowAndNextFrom(l, now); if (r.first != null || r.second != null) return r }
        }
        if (!channelName.isNullOrBlank()) {
            // A name that normalizes to blank ends the lookup with no result.
            val k = normName(channelName); if (k.isBlank()) return null to null
            val l = synchronized(extraIndex) { extraIndex[k] } ?: return null to null
            return nowAndNextFrom(l, now)
        }
        return null to null
    }

    /**
     * Beste verfuegbare "Jetzt/Danach"-Kette: PROVIDER -> ZUSATZQUELLE -> fallbackNowAndNext.
     */
    fun bestNowAndNext(channelId: String?, channelName: String?,
                       now: Long = System.currentTimeMillis()): Pair<XmltvProgramme?, XmltvProgramme?> {
        // A source wins as soon as either half of its pair is non-null, e.g. a provider result
        // with only a next programme still beats the extra feed.
        val p = getNowAndNext(channelId, now)
        if (p.first != null || p.second != null) return p
        val e = extraNowAndNext(channelId, channelName, now)
        if (e.first != null || e.second != null) return e
        return fallbackNowAndNext(channelName, now)
    }

    /** Deckt der Provider-EPG noch (Ende hoechstens 15 Min vor now)? */
    fun isProviderFresh(now: Long = System.currentTimeMillis()) = deckt(providerEndMs, now)

    /** Deckt die Zusatzquelle noch (Ende hoechstens 15 Min vor now)? */
    fun isExtraFresh(now: Long = System.currentTimeMillis()) = deckt(extraEndMs, now)

    /** Deckt der Fallback-EPG noch (Ende hoechstens 15 Min vor now)? */
    fun isFallbackFresh(now: Long = System.currentTimeMillis()) = deckt(fallbackEndMs, now)

    /** Alle Fallback-Sendungen eines Senders (fuer den EPG-Guide ohne Provider-EPG). */
    fun programmesForName(channelName: String?): List<XmltvProgramme> {
        if (channelName.isNullOrBlank()) return emptyList()
        val k = normName(channelName)
        // No freshness check here. A blank normalized key is looked up as is and usually finds
        // nothing.
        return synchronized(fallbackIndex) { fallbackIndex[k]?.toList() } ?: emptyList()
    }

    /**
     * Alle EPG-Eintraege eines Kanals, die einen Zeitraum [from, to) ueberschneiden.
     * Nutzt Provider-EPG -> Zusatzquelle -> Gratis-EPG fuer den Namen.
     */
    fun programmesInRange(channelId: String?, channelName: String?, from: Long, to: Long): List<XmltvProgramme> {
        var list = programmesFor(channelId)
        if (list.isEmpty()) list = programmesForExtra(channelId, channelName)
        if (list.isEmpty()) list = programmesForName(channelName)
        // Half-open overlap test: for 20:00 to 22:00 a show from 19:30 to 20:00 is excluded, while
        // one from 21:59 to 23:00 is included. Entries with stop 0 drop out for any positive from.
        return list.filter { it.stop > from && it.start < to }
    }

    /** Alle Sendungen aus der Zusatzquelle (kompletter Plan eines Senders). */
    fun programmesForExtra(channelId: String?, channelName: String?): List<XmltvProgramme> {
        if (!deckt(extraEndMs)) return emptyList()
        if (!channelId.isNullOrBlank()) {
            val l = synchronized(extraIndex) { extraIndex[channelId]?.toList() }
            // An empty id list falls through to the name key instead of being returned.
            if (!l.isNullOrEmpty()) return l
        }
        if (!channelName.isNullOrBlank()) {
            val k = normName(channelName); if (k.isBlank()) return emptyList()
            return synchronized(extraIndex) { extraIndex[k]?.toList() } ?: emptyList()
        }
        return emptyList()
    }

    /** War Ablauf nicht mehr als 15 Min her? (sonst gelten die Daten nicht als verlaesslich) */
    private fun deckt(bis: Long, now: Long = System.currentTimeMillis()) =
        bis > now - RAND_MS

    /**
     * "Jetzt" + "Danach" aus einer nach Startzeit sortierten Liste.
     * Binäre Suche über die Startzeit.
     */
    private fun nowAndNextFrom(progs: List<XmltvProgramme>, now: Long): Pair<XmltvProgramme?, XmltvProgramme?> {
        // Expects the list sorted by start. Returns the running programme with the one after it,
        // or when nothing is running, null with the next programme to start.
        if (progs.isEmpty()) return null to null
        // Letzte Sendung mit start <= now
        var lo = 0; var hi = progs.size - 1; var idx = -1
        while (lo <= hi) {
            // The unsigned shift halves the sum without sign trouble on overflow.
            val mid = (lo + hi) ushr 1
            if (progs[mid].start <= now) { idx = mid; lo = mid + 1 } else hi = mid - 1
        }
        val prev = progs.getOrNull(idx)
        // The last programme that has started counts as running while now is before its stop, or
        // when its stop is unknown (0 or less).
        val cur = prev?.takeIf { now < it.stop || it.stop <= 0L }
        if (cur == null) {
            var nxt = -1
            // No running programme: the first entry starting strictly after now, or null when the
            // schedule is over.
            for ((i, p) in progs.withIndex()) { if (p.start > now) { nxt = i; break } }
            return null to progs.getOrNull(nxt)
        }
        // Prefers the first entry starting at or after the running one's stop, skipping overlaps:
        // for a show from 20:00 to 21:00 with entries at 20:30 and 21:00 it picks 21:00. With stop
        // 0 or no such entry it uses the list neighbour found by equality through indexOf.
        val na = progs.firstOrNull { it.start >= cur.stop && (cur.stop > 0L) }
            ?: progs.getOrNull(progs.indexOf(cur) + 1)
        return cur to na
    }

    /**
     * Formats in the device's default locale and time zone.
     */
    fun hhmm(epoch: Long): String = SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date(epoch))

    /**
     * EPG-Cache-Dateien löschen und den RAM-Cache leeren.
     */
    fun clearFiles(ctx: Context) {
        // Deletion failures are swallowed; the in-memory indexes are cleared regardless.
        listOf("xmltv.xml", "epg_extra.xml", "epg_pw_de.xml").forEach {
            runCatching { File(ctx.filesDir, it).delete() }
        }
        clearCache()
    }

    /**
     * Nur den RAM-Cache leeren — die Dateien bleiben erhalten.
     */
    fun clearCache() {
        // Holds the object monitor that the loader guards also use. After this, end times are 0
        // and loaded is false, so every dated lookup returns nothing until a new load.
        synchronized(this) {
            synchronized(index) { index.clear() }; synchronized(fallbackIndex) { fallbackIndex.clear() }
            synchronized(extraIndex) { extraIndex.clear() }
            providerEndMs = 0; extraEndMs = 0; fallbackEndMs = 0; loaded = false
        }
    }
}
