package com.galrolin.iptv

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.galrolin.iptv.SecCrypto.SecProvider
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import javax.net.ssl.HttpsURLConnection
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.sync.Semaphore
import okhttp3.OkHttpClient
import org.json.JSONObject
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class MainViewModel(app: Application) : AndroidViewModel(app) {

    internal var api: XtreamApi? = null
    var state by mutableStateOf<AppState>(AppState.NeedsLogin); private set
    var creds by mutableStateOf<CredStore.Creds?>(null); internal set
    var favorites by mutableStateOf<Set<String>>(emptySet()); private set
    var lastWatched by mutableStateOf<String?>(null); private set
    var recentIds by mutableStateOf<List<String>>(emptyList()); private set
    var vodCategories by mutableStateOf<List<Category>>(emptyList()); private set
    var vodMovies by mutableStateOf<List<VodStream>>(emptyList()); private set
    var seriesCategories by mutableStateOf<List<Category>>(emptyList()); private set
    var seriesShows by mutableStateOf<List<SeriesStream>>(emptyList()); private set
    var vodLoading by mutableStateOf(false); private set
    var vodError by mutableStateOf<String?>(null); private set
    private var channelsCache: List<LiveStream> = emptyList()
    var allProviders by mutableStateOf<List<CredStore.Creds>>(emptyList()); internal set
    internal var apis: List<XtreamApi> = emptyList()

    /** Verschlüsselte Line wartet auf das Sicherheits-Passwort. */
    var unlockNeeded by mutableStateOf(false); private set
    var unlockError by mutableStateOf("")
    private var pendingCiphers: List<SecProvider> = emptyList()
    private var pendingPlayerId: String = ""
    private var pendingSaltB64: String = ""
    private var pendingIterations: Int = 310_000

    val epgCache = mutableStateMapOf<String, List<EpgEntry>>()
    /**
     * A concurrent set, because ids are added on the caller's thread and removed on IO threads.
     */
    private val epgInFlight = ConcurrentHashMap.newKeySet<String>()
    private val epgSemaphore = Semaphore(6)
    val epgBusy = mutableStateOf(false)           // true, waehrend der EPG geladen wird
    val epgStatus = mutableStateOf("")            // Text, was der EPG gerade tut
    private var extraGeladenVon = ""              // von welcher URL die gesondert geladene Quelle kam
    private var epgNeuGepairt = false             // Sicherheitsnetz (neu pairen) lief schon

    fun loadVod() {
        val c   = creds ?: return
        val api = this.api ?: return
        // A second call while loading is ignored; the flag is reset in finally.
        if (vodLoading) return  // skip if a load is already in progress
        vodLoading = true
        vodError = null
        viewModelScope.launch(Dispatchers.IO) {
            try {
                // 30s Timeout fuer die Kategorien, 60s fuer die Filme
                val cats    = withTimeout(30_000L) { api.getVodCategories(c.user, c.pass) }
                val streams = withTimeout(60_000L) { api.getVodStreams(c.user, c.pass) }
                // Populate categoryName from the category list
                val catMap = cats.associate { it.id to it.name }
                // Streams whose category id is not in the list get an empty name.
                streams.forEach { it.categoryName = catMap[it.categoryId] ?: "" }
                // Ergebnisse MUSS auf dem Main-Thread gesetzt werden (Snapshot-State/Compose)!
                withContextMain {
                    vodCategories = cats
                    vodMovies     = streams
                }
            } catch (e: Exception) {
                withContextMain { vodError = "VOD laden fehlgeschlagen: ${e.message}" }
            } finally {
                // Reset even after a timeout or error, so loadVod can run again.
                withContextMain { vodLoading = false }
            }
        }
    }

    fun loadSeries() {
        val c   = creds ?: return
        val api = this.api ?: return
        // Unlike loadVod there is no in-flight guard; on failure the previous lists stay and only
        // a log line is written.
        viewModelScope.launch(Dispatchers.IO) {
            try {
                val cats   = withTimeout(30_000L) { api.getSeriesCategories(c.user, c.pass) }
                val shows  = withTimeout(60_000L) { api.getSeries(c.user, c.pass) }
                val catMap = cats.associate { it.id to it.name }
                shows.forEach { it.categoryName = catMap[it.categoryId] ?: "" }
                withContextMain {
                    seriesCategories = cats
                    seriesShows      = shows
                }
            } catch (e: Exception) {
                android.util.Log.d("GalrolinIPTV", "Serien laden fehlgeschlagen: ${e.message}")
            }
        }
    }

    /** Details einer Serie laden; null ohne Zugangsdaten oder bei Fehler. */
    suspend fun fetchSeriesInfo(seriesId: String): SeriesInfo? {
        return try {
            val c   = creds ?: return null
            val api = this.api ?: return null
            // Catching Throwable also turns a timeout into null.
            withTimeout(15_000L) { api.getSeriesInfo(c.user, c.pass, seriesId) }
        } catch (e: Throwable) { null }
    }

    fun streamUrlFor(channel: LiveStream): String? {
        // Kanal gehoert zu seinem eigenen Anbieter (providerIndex), nicht
        // immer zum zuerst angemeldeten — sonst funktionieren Stream-Links
        // von Anbieter 2..N nie.
        val c = allProviders.getOrNull(channel.providerIndex) ?: creds ?: return null
        return c.streamUrl(channel.streamId)
    }

    fun tsUrlFor(channel: LiveStream): String? {
        val c = allProviders.getOrNull(channel.providerIndex) ?: creds ?: return null
        // Same lookup as streamUrlFor, but asks for the "ts" container.
        return c.streamUrl(channel.streamId, "ts")
    }

    // ── Kurz-EPG pro Kanal ───────────────────────────────────────────────
    //
    // Parallelitaet begrenzen: nur 6 EPG-Anfragen gleichzeitig, der Rest wartet.
    // - In-Flight-Lock gegen Doppel-Laden derselben streamId,
    // - bereits geladene streamIds (egal ob leer) werden NICHT erneut
    //   angefragt.
    fun epgFor(channel: LiveStream) {
        val sId = channel.streamId
        // Empty lists are cached too, so a channel with no EPG or a failed request is never asked
        // for again while its entry stays in the map.
        if (epgCache.containsKey(sId)) return            // schon geladen - nichts tun
        // add() on the concurrent key set returns false if the id is already present, so only one
        // caller per streamId gets past this line.
        if (!epgInFlight.add(sId)) return                // laeuft schon - nicht noch einmal
        // Without credentials the mark must be dropped again, or this streamId would stay locked
        // and never be fetched.
        val c = creds ?: run { epgInFlight.remove(sId); return }
        viewModelScope.launch(Dispatchers.IO) {
            // The permit is taken outside the inner try and returned in the outer finally, so at
            // most 6 fetches run at once and a permit comes back even when the fetch throws.
            epgSemaphore.acquire()
            try {
                try {
                    // With no api the result is null, which ends up cached as an empty list.
                    val epg = withTimeout(8_000L) { api?.getShortEpg(c.user, c.pass, sId) }
                    val listings = epg?.epgListings
                    // Titel Base64-decodieren, Zeiten leicht huebsch machen
                    val liste = (listings ?: emptyList()).map { e ->
                        e.copy(
                            title = e.title?.let { decodeB64(it) } ?: e.title,
                            start = e.start?.let { fmtTime(it) },
                            end   = e.end?.let { fmtTime(it) }
                        )
                    }
                    epgCache[sId] = liste
                } catch (e: Exception) {
                    // Kein EPG oder Fehler - still, dann eben keine Sendungen
                    android.util.Log.d("GalrolinIPTV", "EPG-Fehler Kanal $sId: ${e.message}")
                    // A failure or timeout is cached as empty, so the channel is not retried.
                    epgCache[sId] = emptyList()
                } finally {
                    // The in-flight mark is removed only after the cache entry is written, so
                    // there is never a moment where neither marker is set and a second caller
                    // starts a duplicate fetch.
                    epgInFlight.remove(sId)              // Lock immer wieder freigeben
                }
            } finally {
                epgSemaphore.release()
            }
        }
    }

    /** Sendungen fuer eine ganze Liste laden - Parallelitaet kommt von
     *  epgFor (Semaphore(6)), nicht von prefetchEpg selbst. */
    fun prefetchEpg(channels: List<LiveStream>, count: Int = 30) {
        // take() returns the whole list when it has fewer than count channels.
        channels.take(count).forEach { epgFor(it) }
    }

    // Ob Anbieter-XMLTV bzw. epg.pw geladen sind - beobachtbar fuer die UI.
    val xmltvReady = mutableStateOf(false)
    val fallbackReady = mutableStateOf(false)

    /** Laedt die ausgewaehlten EPG-Quellen (Anbieter, eigener Link, epg.pw)
     *  und setzt danach eine Statuszeile. */
    fun loadXmltvEpg(force: Boolean = false) {
        val ctx = getApplication<android.app.Application>()
        val auswahl = EpgPrefs.lesen(ctx)
        val eigeneUrl = EpgPrefs.eigeneUrlLesen(ctx)
        viewModelScope.launch(Dispatchers.IO) {
            val teile = mutableListOf<String>()
            // Safety net: line was saved without an EPG link — re-pair once quietly.
            val c0 = creds
            // If the line has no EPG link but pairing data is stored, pairing runs once more here;
            // it may replace creds, which is why creds is read again afterwards. Only once: the
            // pairing loads the content, which comes back here.
            if (c0 != null && c0.epgUrl.isBlank() && !epgNeuGepairt) {
                val pid = CredStore.playerId(ctx)
                val ppw = CredStore.pairingPw(ctx)
                if (pid.isNotBlank() && ppw.isNotBlank()) {
                    epgNeuGepairt = true
                    android.util.Log.d("GalrolinIPTV", "EPG: Zugangsdaten ohne EPG-Link — hole sie neu")
                    runCatching { pairAndLoad(pid, ppw) }
                }
            }
            val c = creds
            withContextMain { epgBusy.value = true; epgStatus.value = "Lade EPG …" }
            // A forced reload clears stored files before any source is loaded.
            if (force) XmltvEpg.clearFiles(ctx)
            // 1) Anbieter-EPG (falls gewünscht)
            if (auswahl.anbieter && c != null && c.url.isNotBlank()) {
                val anbieterUrl = "${c.url}/xmltv.php?username=${URLEncoder.encode(c.user, "UTF-8")}&password=${URLEncoder.encode(c.pass, "UTF-8")}"
                val ok = runCatching { XmltvEpg.ensureLoaded(ctx, anbieterUrl, force) }.getOrDefault(false)
                withContextMain { xmltvReady.value = ok }
                teile += if (ok) if (XmltvEpg.isProviderFresh()) "Anbieter: aktuell" else "Anbieter: Daten abgelaufen" else "Anbieter: nicht erreichbar"
            } else if (!auswahl.anbieter) {
                teile += "Anbieter: aus"
            }
            // 2) Eigener Link – Leeres Feld => EPG-Link der Line, sonst Standard-Panel.
            val extraUrl = eigeneUrl.ifBlank { c?.epgUrl.orEmpty() }.ifBlank { "https://panel.example/epg/rytec.xml" }
            if (auswahl.eigenerLink && extraUrl.isNotBlank()) {
                // When the extra source changes from the URL last loaded successfully, stored
                // files are cleared before loading the new one.
                if (extraGeladenVon.isNotEmpty() && extraGeladenVon != extraUrl) XmltvEpg.clearFiles(ctx)
                val ok = runCatching { XmltvEpg.ensureExtraLoaded(ctx, extraUrl, force) }.getOrDefault(false)
                // Reset on failure, so the next run does not compare against a URL that never
                // loaded.
                extraGeladenVon = if (ok) extraUrl else ""
                teile += if (ok) if (XmltvEpg.isExtraFresh()) "Eigener Link: aktuell" else "Eigener Link: ohne aktuelle Daten" else "Eigener Link: Fehler"
            } else if (!auswahl.eigenerLink) {
                teile += "Eigener Link: aus"
            }
            // 3) epg.pw (falls gewünscht)
            if (auswahl.epgpw) {
                val ok = runCatching { XmltvEpg.loadFallback(ctx, force) }.getOrDefault(false)
                withContextMain { fallbackReady.value = ok }
                teile += if (ok && XmltvEpg.isFallbackFresh()) "epg.pw: aktuell" else if (ok) "epg.pw: ohne aktuelle Daten" else "epg.pw: Fehler"
            } else {
                teile += "epg.pw: aus"
            }
            // Example: "Anbieter: aus · Eigener Link: aktuell · epg.pw: aus".
            val text = teile.joinToString(" · ")
            android.util.Log.d("GalrolinIPTV", "EPG: $text")
            withContextMain { epgStatus.value = text; epgBusy.value = false }
        }
    }

    /** Nutzer-Wahl speichern und neu laden. eigeneUrl nur mitgeben, wenn sie sich geändert hat
     *  (über eigeneUrlSchreiben) – Übergabe von null lässt den gespeicherten Wert stehen. */
    fun setzeEpgAuswahl(a: EpgPrefs.Auswahl, eigeneUrl: String? = null) {
        val ctx = getApplication<android.app.Application>()
        EpgPrefs.schreiben(ctx, a)
        if (eigeneUrl != null) EpgPrefs.eigeneUrlSchreiben(ctx, eigeneUrl)
        // Forced, so every selected source is loaded again instead of reusing stored files.
        loadXmltvEpg(force = true)
    }

    fun nowNext(ch: LiveStream): Pair<XmltvProgramme?, XmltvProgramme?> =
        XmltvEpg.bestNowAndNext(ch.epgChannelId, ch.name)

    /** Base64-Text sauber in normalen Text verwandeln. */
    private fun decodeB64(s: String): String {
        return try {
            // The text is trimmed before decoding; invalid Base64 throws and the original string
            // is returned.
            String(android.util.Base64.decode(s.trim(), android.util.Base64.DEFAULT), Charsets.UTF_8).trim()
        } catch (e: Exception) { s }
    }

    /** "yyyy-MM-dd HH:mm:ss" -> "HH:mm" (schoene Uhrzeit). */
    private fun fmtTime(xt: String): String {
        // Takes the second space-separated part and keeps 5 characters, so "... 20:15:00" becomes
        // "20:15"; a value without a space is returned unchanged.
        return try { xt.split(" ").getOrNull(1)?.take(5) ?: xt } catch (e: Exception) { xt }
    }
    // ────────────────────────────────────────────────────────────────────

    // ── Login (Direct-Xtream) ────────────────────────────────────────────
    fun login(url: String, user: String, pass: String, onResult: (Boolean, String) -> Unit) {
        android.util.Log.d("GalrolinIPTV", "login() gestartet: url=$url user=$user")
        // Netzwerk darf NIE auf dem Main-Thread laufen – sonst Crash beim Tippen auf Anmelden
        viewModelScope.launch(Dispatchers.IO) {
            try {
                // Trailing slashes are trimmed because buildApi appends one; the EPG link starts
                // empty.
                val c = CredStore.Creds(url.trimEnd('/'), user, pass, "")
                val a = buildApi(c)
                // Fetching the categories serves as the login check; credentials are saved only if
                // it succeeds.
                withTimeout(30_000L) { a.getLiveCategories(c.user, c.pass) }
                CredStore.saveAll(getApplication(), listOf(c))
                withContextMain {
                    creds = c
                    allProviders = listOf(c)
                    apis = listOf(a)
                    api = a
                    // Runs on the main thread because loadContent sets state.
                    loadContent()
                    onResult(true, "")
                }
            } catch (e: Exception) {
                withContextMain { onResult(false, e.message ?: "") }
            }
        }
    }

    fun restoreSession() {
        val all = CredStore.loadAll(getApplication())
        if (all.isEmpty()) { state = AppState.NeedsLogin; return }
        allProviders = all
        apis = all.map { buildApi(it) }
        // boundProviderIndex returns null for a missing or stale binding, so the first line is
        // used.
        val idx = boundProviderIndex() ?: 0
        creds = all.getOrNull(idx) ?: all.first()
        api   = apis.getOrNull(idx) ?: apis.firstOrNull()
        loadContent()
        // Read phone-local favorites/recent for the active profile
        favorites = getPrefs().getStringSet("favorites", emptySet()) ?: emptySet()
        lastWatched = getPrefs().getString("last_watched", null)
        loadRecent()
    }

    fun requestPairingScreen() { state = AppState.NeedsLogin }

    /** Profil-Line-Bindung: welchen Serverline nutzt das aktive Profil?
     *  null = kein aktives Profil / keine Bindung -> Provider 0 wie bisher. */
    fun boundProviderIndex(): Int? {
        val profileId = ProfileStore.activeId(getApplication()) ?: return null
        val lineKey = ProfileStore.lineKey(getApplication(), profileId) ?: return null
        val i = allProviders.indexOfFirst { it.key == lineKey }
        return if (i >= 0) i else null
    }

    /** "Line 2 · server.example (user)" fuer Anzeige im Line-Picker. */
    private fun lineLabel(c: CredStore.Creds, idx: Int): String {
        val host = c.url.removePrefix("http://").removePrefix("https://").trimEnd('/')
        return if (c.user.isBlank()) "Line ${idx + 1} · $host"
        else "Line ${idx + 1} · $host (${c.user})"
    }

    /** Alle angemeldeten Linien als (Index, Beschriftung)-Liste. */
    fun lines(): List<Pair<Int, String>> =
        allProviders.mapIndexed { i, c -> i to lineLabel(c, i) }

    /** Beschriftung der von einem Profil gebundenen Line — null, wenn keine
     *  Bindung besteht oder die gebundene Line nicht mehr angemeldet ist. */
    fun lineLabelFor(profileId: String): String? {
        val lineKey = ProfileStore.lineKey(getApplication(), profileId) ?: return null
        val i = allProviders.indexOfFirst { it.key == lineKey }
        if (i < 0) return null
        return lineLabel(allProviders[i], i)
    }

    /** Profil an eine bestimmte Line binden (index=null -> Bindung lösen). */
    fun setProfileLine(profileId: String, index: Int?) {
        // An index outside the list also yields null, which removes the binding.
        val lineKey = index?.let { allProviders.getOrNull(it)?.key }
        ProfileStore.setLineKey(getApplication(), profileId, lineKey)
        // Betrifft das gerade aktive Profil, gleich umschalten.
        if (profileId == ProfileStore.activeId(getApplication())) applyActiveLine()
    }

    /** Setzt für das aktive Profil die gebundene Line (creds/api) und lädt
     *  Kanäle, Filme und Serien neu. */
    fun applyActiveLine() {
        val idx = boundProviderIndex() ?: 0
        val c = allProviders.getOrNull(idx) ?: return
        // Only used for the log line; content is reloaded either way.
        val changed = creds?.key != c.key
        creds = c
        api = apis.getOrNull(idx) ?: apis.firstOrNull()
        loadContent()
        loadVod()
        loadSeries()
        android.util.Log.i("GalrolinIPTV", "Profil-Line aktiv: $idx (${lineLabel(c, idx)}) gewechselt=$changed")
    }

    /**
     * Retrofit requires a base URL ending in "/"; each request gets 10 s to connect and 20 s to
     * read, on top of the coroutine timeouts.
     */
    private fun buildApi(c: CredStore.Creds): XtreamApi = Retrofit.Builder()
        .baseUrl("${c.url}/")
        .client(OkHttpClient.Builder().connectTimeout(10, TimeUnit.SECONDS).readTimeout(20, TimeUnit.SECONDS).build())
        .addConverterFactory(GsonConverterFactory.create())
        .build().create(XtreamApi::class.java)

    internal fun loadContent() {
        state = AppState.Loading
        viewModelScope.launch(Dispatchers.IO) {
            try {
                // Multi-Line: Live-Kanäle der Provider laden & zusammenführen
                val providers = allProviders
                if (providers.isEmpty()) return@launch
                val allStreams = ArrayList<LiveStream>()
                val allCats    = ArrayList<Category>()
                // Live-Kanäle: nur die Line des aktiven Profils, ohne Bindung
                // alle angemeldeten Linien.
                val boundIdx = boundProviderIndex()
                for ((i, c) in providers.withIndex()) {
                    // With a bound line only that line's channels load; without a binding every
                    // line is loaded and merged.
                    if (boundIdx != null && i != boundIdx) continue
                    // apis is built from the same list, so index i always belongs to provider i.
                    val a   = apis.getOrNull(i) ?: continue
                    val cat = withTimeout(30_000L) { a.getLiveCategories(c.user, c.pass) }
                    val str = withTimeout(60_000L) { a.getLiveStreams(c.user, c.pass) }
                    val catMap = cat.associate { it.id to it.name }
                    // providerIndex lets streamUrlFor build the link with this channel's own line.
                    str.forEach { it.categoryName = catMap[it.categoryId] ?: "" ; it.providerIndex = i }
                    allStreams.addAll(str)
                    allCats.addAll(cat)
                }
                // Kanäle mit "####" im Namen ausblenden
                val filteredStreams = allStreams.filter { !it.name.contains("####") }

                channelsCache = filteredStreams
                // state ist Snapshot-State (mutableStateOf) – Zuweisung auf dem Main-Thread.
                withContextMain {
                    state = AppState.Ready(allCats, filteredStreams)
                }
                // XMLTV-EPG laden.
                loadXmltvEpg()
            } catch (e: Exception) {
                withContextMain { state = AppState.Error("Kanäle laden fehlgeschlagen: ${e.message}") }
            }
        }
    }

    fun retry() = loadContent()

    // ── Phone-local favorites ──────────────────────────────────────────────
    fun toggleFavorite(streamId: String) {
        favorites = if (favorites.contains(streamId)) favorites - streamId
                    else favorites + streamId
        getPrefs().edit().putStringSet("favorites", favorites).apply()
    }

    // ── Phone-local recent/watched ─────────────────────────────────────────
    fun markWatched(streamId: String) {
        lastWatched = streamId
        getPrefs().edit().putString("last_watched", streamId).apply()
        // Moves the id to the front, drops its older copy and keeps 10; marking b in [a, b, c]
        // gives [b, a, c].
        recentIds = (listOf(streamId) + recentIds.filter { it != streamId }).take(10)
        // Stored comma-joined; loadRecent splits on commas and drops blank parts.
        getPrefs().edit().putString("recent_ids", recentIds.joinToString(",")).apply()
    }

    private fun loadRecent() {
        val s = getPrefs().getString("recent_ids", null)
        recentIds = s?.split(',')?.filter { it.isNotBlank() }?.take(10) ?: emptyList()
    }

    /** Reload per-profile phone state after a profile switch. */
    fun reloadProfileState() {
        favorites = getPrefs().getStringSet("favorites", emptySet()) ?: emptySet()
        lastWatched = getPrefs().getString("last_watched", null)
        loadRecent()
    }

    fun logout(ctx: Context) {
        CredStore.clear(ctx)
        creds = null; api = null
        allProviders = emptyList(); apis = emptyList()
        state = AppState.NeedsLogin
    }

    // ── Cloud/panel API calls (player status & pairing) ──

    /** HTTP call to the panel's /api/v1/player/info?mac=<id>. Returns (exists, active) or null on error. */
    fun fetchPlayerStatus(playerId: String): Pair<Boolean, Boolean>? {
        return try {
            val url = URL("https://panel.example/api/v1/player/info?mac=${URLEncoder.encode(playerId, "UTF-8")}")
            val conn = url.openConnection() as HttpsURLConnection
            conn.connectTimeout = 5_000; conn.readTimeout = 5_000
            // A non-200 answer gives null; a missing key reads as false through optBoolean.
            if (conn.responseCode != HttpURLConnection.HTTP_OK) return null
            val body = conn.inputStream.bufferedReader().readText()
            val json = JSONObject(body)
            Pair(json.optBoolean("exists"), json.optBoolean("active"))
        } catch (e: Throwable) { null }
    }

    /**
     * Client-seitiger Pairing-Flow im Hintergrund.
     * - Unverschlüsselt -> Line sofort plain speichern.
     * - ENCRYPTED -> Provider-Blöcke zwischenspeichern und `unlockNeeded=true`.
     *   Die Entschlüsselung passiert dann in `unlockLine(password)` mit dem Sicherheits-Passwort.
     */
    fun pairAndLoad(playerId: String, pairingPw: String): Boolean {
        return try {
            val pConn = URL("https://panel.example/api/v1/pair").openConnection() as HttpsURLConnection
            pConn.requestMethod = "POST"; pConn.doOutput = true
            pConn.connectTimeout = 8_000; pConn.readTimeout = 8_000
            pConn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
            pConn.outputStream.use {
                // Both values are URL-encoded to match the form content type.
                it.write("mac=${URLEncoder.encode(playerId, "UTF-8")}&password=${URLEncoder.encode(pairingPw, "UTF-8")}".toByteArray())
            }
            if (pConn.responseCode != HttpURLConnection.HTTP_OK) return false
            val token = JSONObject(pConn.inputStream.bufferedReader().readText())
                .getString("token")

            val prConn = URL("https://panel.example/api/v1/providers").openConnection() as HttpsURLConnection
            prConn.setRequestProperty("Authorization", "Bearer $token")
            prConn.connectTimeout = 8_000; prConn.readTimeout = 8_000
            if (prConn.responseCode != HttpURLConnection.HTTP_OK) return false
            val json = JSONObject(prConn.inputStream.bufferedReader().readText())

            // An encrypted answer returns false even though pairing worked; callers tell the two
            // cases apart by unlockNeeded.
            if (json.optBoolean("encrypted")) {
                // ENCRYPTED: Provider-Blöcke zwischenspeichern + Sicherheits-Passwort anfordern.
                val arr = json.optJSONArray("providers") ?: org.json.JSONArray()
                pendingPlayerId = playerId
                pendingSaltB64 = json.optString("salt")
                // Falls back to 310000 iterations when the response does not carry the field.
                pendingIterations = json.optInt("iterations", 310_000)
                pendingCiphers = (0 until arr.length()).map { i ->
                    val o = arr.getJSONObject(i)
                    SecProvider(
                        o.optString("label"),
                        o.optString("cipher_server_url"),
                        o.optString("cipher_username"),
                        o.optString("cipher_password"),
                        o.optString("cipher_epg_url")
                    )
                }.filter { it.cipherServerUrl.isNotBlank() }
                unlockError = ""
                unlockNeeded = true
                android.util.Log.d("GalrolinIPTV", "panel: verschlüsselte Line empfangen (${pendingCiphers.size} Provider) — Sicherheits-Passwort nötig")
                return false   // noch nicht freigeschaltet
            }

            // Unverschlüsselt -> direkt plain speichern.
            val arr = json.optJSONArray("providers") ?: org.json.JSONArray()
            if (arr.length() == 0) return false
            val list = (0 until arr.length()).map { i ->
                val o = arr.getJSONObject(i)
                CredStore.Creds(o.optString("server_url"), o.optString("username"), o.optString("password"), o.optString("epg_url", ""))
            }.filter { it.url.isNotBlank() && it.user.isNotBlank() }
            if (list.isEmpty()) return false
            unlockNeeded = false
            unlockError = ""
            CredStore.saveAll(getApplication(), list)
            creds = list.first()
            allProviders = list
            apis = list.map { buildApi(it) }
            api = apis.firstOrNull()
            loadContent()
            true
        } catch (e: Throwable) { false }
    }

    /**
     * Entsperrt die verschlüsselte Line mit dem Sicherheits-Passwort. Bei korrektem Passwort
     * werden die Provider plain gespeichert und `unlockError` geleert.
     */
    fun unlockLine(password: String): Boolean {
        // An empty salt means there is nothing pending, either never paired encrypted or already
        // unlocked.
        if (pendingSaltB64.isEmpty()) return false
        val list = try {
            val key = SecCrypto.deriveKey(password, pendingSaltB64, pendingIterations)
            pendingCiphers.mapNotNull { b ->
                val u = SecCrypto.decryptField(key, b.cipherServerUrl, pendingPlayerId)
                val user = SecCrypto.decryptField(key, b.cipherUsername, pendingPlayerId)
                val pw = SecCrypto.decryptField(key, b.cipherPassword, pendingPlayerId)
                // The EPG link is optional, so a failure here gives an empty link instead of
                // failing the whole line.
                val epg = if (b.cipherEpgUrl.isBlank()) "" else runCatching { SecCrypto.decryptField(key, b.cipherEpgUrl, pendingPlayerId) }.getOrDefault("")
                // An exception from any required field ends up in the catch below, making the
                // whole list empty, which is reported as a wrong password.
                if (u.isBlank() || user.isBlank()) null else CredStore.Creds(u, user, pw, epg)
            }
        } catch (e: Exception) {
            android.util.Log.w("GalrolinIPTV", "unlockLine: Entschluesselung fehlgeschlagen", e)
            emptyList()
        }
        if (list.isEmpty()) {
            unlockError = "❌ Passwort falsch — die Line bleibt verschlüsselt."
            return false
        }
        creds = list.first(); allProviders = list; apis = list.map { buildApi(it) }; api = apis.firstOrNull()
        CredStore.saveAll(getApplication(), list)
        android.util.Log.d("GalrolinIPTV", "Line entschlüsselt: ${list.size} Provider, plain gespeichert")
        // Clearing the salt makes any further unlockLine call return false until the next
        // encrypted pairing.
        unlockError = ""; pendingSaltB64 = ""; pendingCiphers = emptyList(); unlockNeeded = false
        loadContent()
        return true
    }

    /** Sends a support message via POST /api/v1/support. Returns true on HTTP 200. */
    fun sendSupport(mac: String, message: String): Boolean {
        return try {
            val payload = JSONObject()
                .put("mac", mac)
                .put("message", message)
                .put("app_version", "0.2")
            val conn = URL("https://panel.example/api/v1/support").openConnection() as HttpsURLConnection
            conn.requestMethod = "POST"; conn.doOutput = true
            conn.connectTimeout = 8_000; conn.readTimeout = 8_000
            conn.setRequestProperty("Content-Type", "application/json")
            conn.outputStream.use { it.write(payload.toString().toByteArray()) }
            conn.responseCode == HttpURLConnection.HTTP_OK
        } catch (e: Throwable) { false }
    }

    /** Löscht den geladenen XMLTV-Guide und setzt xmltvReady zurück. */
    fun clearEpg() {
        xmltvReady.value = false
        XmltvEpg.clearCache()
    }

    // Zustand je Profil in eigener Datei, ohne aktives Profil "default".
    private fun getPrefs(): SharedPreferences {
        val app = getApplication<android.app.Application>()
        val profileId = ProfileStore.activeId(app)
        // One file per profile.
        return app.getSharedPreferences("galrolin_iptv_state__" + (profileId ?: "default"), Context.MODE_PRIVATE)
    }

    /**
     * Snapshot state and UI callbacks are set through this helper from IO coroutines.
     */
    private suspend fun <T> withContextMain(block: () -> T): T =
        withContext(Dispatchers.Main) { block() }
}
