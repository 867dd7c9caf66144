/*
 * Wraps one ExoPlayer whose buffer limits are fixed at construction from MemTotal and CmaTotal in
 * /proc/meminfo, the user's buffer and lookback settings, and a device cap. playChannel stores the
 * URL, channel id and callbacks, then startStream rebuilds the media item and arms a one-second
 * watchdog on a main-thread handler. Player errors, an unexpected live end and a stalled live
 * position all lead to scheduleReconnect. It posts reconnectRun after a growing delay and, for
 * VOD, remembers the position to seek to on the next READY. stop and shutdown clear currentUrl,
 * which turns any reconnect still posted into a no-op.
 */
package com.galrolin.iptv

import android.content.Context
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector
import java.io.File

/**
 * Haertet den Standard-Player der App:
 *
 *  - Puffergroesse je nach Geraet (RAM/CMA) und Einstellung.
 *  - Reconnect mit wachsender Wartezeit bei Fehlern oder unerwartetem Ende.
 *  - Watchdog: steht eine Live-Wiedergabe still, wird neu verbunden.
 *
 * VOD: ein Reconnect wuerde von vorne beginnen; daher merkt sich der
 * VOD-Reconnect die Position und setzt danach dort fort.
 */
class RobustLivePlayer(private val ctx: Context) {

    /**
     * Assigned in the second init block, after the buffer values it is built from exist; property
     * initializers and init blocks run in declaration order.
     */
    val player: ExoPlayer

    private var currentUrl: String? = null
    private var currentChannelId: String? = null
    private var onChannelDead: ((String) -> Unit)? = null
    /**
     * Index into the backoff table in scheduleReconnect; reset by playChannel and by every
     * STATE_READY, so delays only grow while the stream keeps failing before it plays.
     */
    private var reconnectAttempts = 0
    /**
     * True while a reconnectRun is posted and has not yet run; further errors or watchdog hits in
     * that window are ignored instead of queueing another restart.
     */
    private var scheduledReconnect = false

    // VOD-Reconnect: gemerkte Position, auf die nach dem Neuverbinden
    // gesprungen wird.
    private var pendingSeekMs: Long? = null
    /**
     * Set from the channel id prefix "vod:"; it makes STATE_ENDED call onVodEnded instead of
     * reconnecting, disables the watchdog check and enables saving the position on reconnect.
     */
    private var isVod: Boolean = false

    // VOD-Ende an die UI melden
    private var onVodEnded: (() -> Unit)? = null
    /**
     * Lets onVodEnded fire once per playChannel call, even if STATE_ENDED is reported again.
     */
    private var vodEndedFired = false

    // Watchdog: erkennt eine stehende Live-Wiedergabe und verbindet neu.
    private val wdHandler = android.os.Handler(android.os.Looper.getMainLooper())
    private var wdActive = false
    private var wdLastPos = -1L
    private var wdStillMs = 0L
    private var wdStartedAt = 0L
    /**
     * The first check after a start only records the position, since wdLastPos starts at -1; each
     * later tick with the same positive position adds 1000 ms. With ticks at 1, 2, 3 and 4 s all
     * showing one position, the count reaches 3000 at 4 s and a reconnect follows. Nothing is
     * checked until 15 s after startStream, nor unless the player is READY and playing, so startup
     * buffering and pauses do not count.
     */
    private val wdTick = object : Runnable {
        override fun run() {
            try {
                if (wdActive && !isVod && currentUrl != null &&
                    System.currentTimeMillis() - wdStartedAt > 15000 &&
                    player.playbackState == Player.STATE_READY && player.isPlaying) {
                    val pos = player.currentPosition
                    if (pos == wdLastPos && pos > 0) {
                        wdStillMs += 1000
                        if (wdStillMs >= 3000) {  // 3s still - Reconnect
                            android.util.Log.w("GalrolinIPTV",
                                "Live-Wiedergabe steht seit ${wdStillMs}ms -> Reconnect")
                            wdStillMs = 0
                            // The counter is cleared first, so the next stall again needs three
                            // still ticks; scheduleReconnect ignores the call if a reconnect is
                            // already pending.
                            scheduleReconnect()
                        }
                    } else {
                        wdStillMs = 0
                        wdLastPos = pos
                    }
                }
            } catch (e: Exception) { android.util.Log.d("GalrolinIPTV", "Waechter: " + e.message) }
            // Reposted outside the try, so an exception in one check does not end the chain; only
            // wdStop ends it by clearing wdActive.
            if (wdActive) wdHandler.postDelayed(this, 1000L)
        }
    }

    // Pufferzeiten je nach Geraet: min, max, vor Spielstart, nach Pufferung.
    // Kleines RAM = defensiv, grosses RAM kann mehr halten.
    private val bufferDurations: IntArray = detectBufferDurations()

    /**
     * Returns min buffer, max buffer, buffer for playback and buffer after rebuffer, in ms. The kB
     * values are stripped to their digits and divided by 1024. A missing line or a read error
     * leaves 0, which selects the smallest tier and skips the CMA cap. Example: 3000 MB RAM gives
     * 20000/40000/2500/5000, and with 128 MB CMA the first two become 15000/25000.
     */
    private fun detectBufferDurations(): IntArray {
        // RAM in MB
        var ramMb = 0L
        try {
            val mi = File("/proc/meminfo").readLines().firstOrNull { it.startsWith("MemTotal") } ?: ""
            ramMb = mi.replace(Regex("[^0-9]"), "").toLongOrNull()?.div(1024) ?: 0L
        } catch (_: Exception) {}

        // Geraete-CMA in MB
        var cmaMb = 0L
        try {
            val cm = File("/proc/meminfo").readLines().firstOrNull { it.startsWith("CmaTotal") } ?: ""
            cmaMb = cm.replace(Regex("[^0-9]"), "").toLongOrNull()?.div(1024) ?: 0L
        } catch (_: Exception) {}

        val base = when {
            ramMb >= 4096 -> intArrayOf(30_000, 60_000, 5_000, 10_000)  // ab 4 GB
            ramMb >= 2048 -> intArrayOf(20_000, 40_000, 2_500, 5_000)
            else          -> intArrayOf(10_000, 20_000, 2_000, 4_000)
        }
        // CMA klein (unter 256 MB): Puffer deckeln
        if (cmaMb in 1 until 256) {
            val small = intArrayOf(
                base[0].coerceAtMost(15_000),
                base[1].coerceAtMost(25_000),
                base[2],
                base[3]
            )
            android.util.Log.i("GalrolinIPTV", "Puffer wegen kleinem CMA (${cmaMb} MB) gedrosselt: ${small.joinToString("/")}")
            return small
        }
        android.util.Log.i("GalrolinIPTV", "Puffer je RAM=${ramMb} MB / CMA=${cmaMb} MB: ${base.joinToString("/")}")
        return base
    }

    // Live-Vorlauf und Puffergroesse aus den Einstellungen
    private val liveLookbackMs: Int = PlayPrefs.lookback(ctx).toInt()
    // Gewaehlte Pufferzeit (Sek., 0 = Automatik) und geraeteabhaengige Deckelung
    private val requestedBufferSec = PlayPrefs.bufferSec(ctx)
    private val deviceMaxBufferMs = DeviceCap.maxBufferSec(ctx) * 1000
    /**
     * Tier minimum, capped by the device limit and, if the user chose a buffer, by that choice;
     * e.g. tier 20000, device 30000, chosen 10 s gives 10000.
     */
    private val minBufferMs = kotlin.math.min(bufferDurations[0], deviceMaxBufferMs).let {
        if (requestedBufferSec > 0) kotlin.math.min(it, requestedBufferSec * 1000) else it
    }
    /**
     * Chosen buffer or tier maximum, raised to at least minBufferMs, capped by the device limit,
     * then raised to at least the live lookback. Since minBufferMs never exceeds
     * deviceMaxBufferMs, the result is never below minBufferMs. Example: auto 40000, device 30000,
     * lookback 60000 gives 30000, then 60000.
     */
    private val maxBufferMs = run {
        val want = if (requestedBufferSec > 0) requestedBufferSec * 1000 else bufferDurations[1]
        kotlin.math.max(kotlin.math.min(kotlin.math.max(want, minBufferMs), deviceMaxBufferMs), liveLookbackMs)
    }
    init {
        android.util.Log.i("GalrolinIPTV", "Puffer: gewaehlt=${requestedBufferSec}s auto=${bufferDurations[1]/1000}s geraet=${deviceMaxBufferMs/1000}s -> ${maxBufferMs/1000}s")
    }

    init {
        player = ExoPlayer.Builder(ctx)
            .setTrackSelector(DefaultTrackSelector(ctx))
            .setLoadControl(
                DefaultLoadControl.Builder()
                    .setBufferDurationsMs(
                        minBufferMs,
                        maxBufferMs,
                        bufferDurations[2], // was vor Spielstart vorhanden sein muss
                        bufferDurations[3], // nach Pufferung
                    )
                    .setPrioritizeTimeOverSizeThresholds(true)
                    .build()
            )
            .build()
        player.playWhenReady = true
        // With true as the second argument, the player handles audio focus itself.
        player.setAudioAttributes(
            androidx.media3.common.AudioAttributes.Builder()
                .setUsage(androidx.media3.common.C.USAGE_MEDIA)
                .setContentType(androidx.media3.common.C.AUDIO_CONTENT_TYPE_MOVIE)
                .build(),
            true
        )

        player.addListener(object : Player.Listener {
            override fun onPlayerError(error: androidx.media3.common.PlaybackException) {
                android.util.Log.e(
                    "GalrolinIPTV",
                    "Player-Fehler (errorCode=${error.errorCodeName}): ${error.message}"
                )
                // Every error leads to a reconnect, for live and VOD alike; the backoff and the
                // scheduledReconnect flag limit how often.
                scheduleReconnect()
            }

            override fun onPlaybackStateChanged(state: Int) {
                if (state == Player.STATE_ENDED) {
                    if (isVod) {
                        android.util.Log.i("GalrolinIPTV", "VOD zu Ende gespielt")
                        if (!vodEndedFired) { vodEndedFired = true; onVodEnded?.invoke() }
                    } else {
                        android.util.Log.w("GalrolinIPTV", "Live-Stream endete unerwartet -> Reconnect")
                        scheduleReconnect()
                    }
                }
                if (state == Player.STATE_READY) {
                    // READY means the stream plays again, so the next failure starts the backoff
                    // at 2 s.
                    reconnectAttempts = 0
                    scheduledReconnect = false
                    // VOD-Fortsetzen: nachdem der Puffer steht, hierhin springen.
                    pendingSeekMs?.let { pos ->
                        pendingSeekMs = null
                        // The seek waits for the first READY after prepare. The value is cleared
                        // before seeking, so later READY events after rebuffering do not jump back
                        // again.
                        if (pos > 0) {
                            player.seekTo(pos)
                            android.util.Log.d("GalrolinIPTV", "seekTo ${pos}ms")
                        }
                    }
                }
            }
        })
    }

    // Kanal spielen. Optional Start-Position (VOD) und Callback, der beim
    // VOD-Ende feuert.
    fun playChannel(url: String, channelId: String, onDead: ((String) -> Unit)? = null, startPosMs: Long = 0L, onVodEnded: (() -> Unit)? = null) {
        currentUrl = url
        currentChannelId = channelId
        onChannelDead = onDead
        this.onVodEnded = onVodEnded
        vodEndedFired = false
        isVod = channelId.startsWith("vod:")
        reconnectAttempts = 0
        scheduledReconnect = false
        wdHandler.removeCallbacks(reconnectRun)
        // Start-Position merken; der Sprung passiert erst, wenn der Puffer
        // steht (siehe onPlaybackStateChanged).
        pendingSeekMs = if (startPosMs > 0) startPosMs else null
        startStream()
    }

    private fun startStream() {
        val url = currentUrl ?: return
        // Discards the previous source and any error state before the new item is set; prepare is
        // then needed again.
        player.stop()
        val mediaItem = MediaItem.Builder()
            .setUri(url)
            .setLiveConfiguration(
                MediaItem.LiveConfiguration.Builder()
                    .setMaxOffsetMs(liveLookbackMs.toLong())
                    .build()
            )
            .build()
        player.setMediaItem(mediaItem)
        player.prepare()
        player.play()
        // Nur den Host protokollieren: die URL kann Zugangsdaten enthalten.
        android.util.Log.d("GalrolinIPTV", "Stream gestartet/gestartet-neu: ${android.net.Uri.parse(url).host}")
        // Each start and reconnect restarts the 15 s grace period and clears the stall counters;
        // the tick chain is posted only if it is not already running.
        wdStart()
    }

    private fun scheduleReconnect() {
        if (scheduledReconnect || currentUrl == null) return
        scheduledReconnect = true

        // VOD: aktuelle Position vor dem Reconnect merken
        if (isVod) {
            // Read before the restart, which replaces the media item; a position of 0 keeps an
            // earlier pendingSeekMs, such as one from playChannel not yet applied.
            val pos = player.currentPosition
            if (pos > 0) { pendingSeekMs = pos; android.util.Log.i("GalrolinIPTV", "VOD-Reconnect: merke Position ${pos}ms") }
        }

        // Backoff of 2, 4, 8 and 16 s, then 30 s for each further attempt; e.g. the fourth failure
        // in a row without a READY waits 16 s.
        val delay = when (reconnectAttempts) {
            0    -> 2_000L
            1    -> 4_000L
            2    -> 8_000L
            3    -> 16_000L
            else -> 30_000L
        }

        reconnectAttempts++
        android.util.Log.w("GalrolinIPTV", "Reconnect in ${delay/1000}s (Versuch $reconnectAttempts)")

        // playChannel removes this post. The currentUrl check makes stop() and shutdown() turn it
        // into a no-op.
        wdHandler.postDelayed(reconnectRun, delay)
    }

    private val reconnectRun = Runnable {
        // Cleared before restarting, so failures of the new attempt can schedule the next one.
        scheduledReconnect = false
        if (currentUrl != null) startStream()
    }

    fun stop() {
        wdStop()
        // pendingSeekMs and the callbacks stay set until the next playChannel.
        currentUrl = null
        currentChannelId = null
        player.stop()
    }

    // Puffer und Decoder sofort freigeben; ein zweiter Aufruf tut nichts.
    fun shutdown() {
        // released is set even when release threw, so every later call returns here.
        if (released) return
        wdStop()
        // Available memory before and after is logged to show what the release freed; freiMb gives
        // 0 if the lookup fails.
        val before = freiMb()                 // freier RAM vorher
        try {
            player.stop()
            player.clearMediaItems()
            player.release()                 // Decoder freigeben
        } catch (e: Exception) { android.util.Log.w("GalrolinIPTV", "shutdown: ${e.message}") }
        released = true
        currentUrl = null
        currentChannelId = null
        Runtime.getRuntime().gc()
        android.util.Log.i("GalrolinIPTV", "Player beendet, Puffer frei: ${before} MB -> ${freiMb()} MB")
    }
    private fun freiMb(): Long = try {
        val am = ctx.getSystemService(Context.ACTIVITY_SERVICE) as android.app.ActivityManager
        val mi = android.app.ActivityManager.MemoryInfo(); am.getMemoryInfo(mi); mi.availMem / (1024 * 1024)
    } catch (_: Exception) { 0L }

    @Volatile
    var released = false
        private set
    fun release() = shutdown()

    private fun wdStart() {
        wdStartedAt = System.currentTimeMillis()
        wdLastPos = -1; wdStillMs = 0
        if (!wdActive) { wdActive = true; wdHandler.postDelayed(wdTick, 1000L) }
    }

    /**
     * Removing the posted tick and clearing wdActive together end the one-second chain.
     */
    private fun wdStop() { wdActive = false; wdHandler.removeCallbacks(wdTick) }
}
