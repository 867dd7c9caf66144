/*
 * Robolectric tests of live playback, recording, reconnect and resume positions, run against the
 * servers that StubsRule starts. Some tests drive MainActivity through AppDriver by on-screen
 * text. Others call RobustLivePlayer, Recorder and ResumeStore directly. Results are read back
 * from Stubs.requests, from log lines captured by ShadowLog and from files in the recordings
 * directory. Timed behaviour is advanced by idling the main looper through idleUntil, so retries
 * and reconnect delays elapse on the device clock rather than in real time.
 */
package com.galrolin.iptv

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import com.galrolin.iptv.stubs.Stubs
import com.galrolin.iptv.stubs.StubsRule
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowLooper

/** The player screens from MainActivity: live TV with recording and reconnect; ResumeStore and Recorder rules. */
@RunWith(RobolectricTestRunner::class)
class PlayerTest {
    private val stubs = StubsRule()
    private val compose = createAndroidComposeRule<MainActivity>()
    /**
     * RuleChain makes the servers start before the activity launches, and stop only after it has
     * been torn down.
     */
    @get:Rule val chain: RuleChain = RuleChain.outerRule(stubs).around(compose)
    /**
     * The driver is lazy, so it is first built inside a test, after the chain has launched the
     * activity.
     */
    private val app by lazy { AppDriver(compose) }

    /**
     * runCatching swallows the timeout from compose.waitUntil. The condition is then evaluated
     * once more, so a failure is reported with the `what` message rather than a bare timeout
     * exception.
     */
    private fun waitUntil(what: String, timeoutMs: Long = 20_000L, cond: () -> Boolean) {
        runCatching { compose.waitUntil(timeoutMs) { cond() } }
        assertTrue(what, cond())
    }

    @Test
    fun aChannelPlaysAndRecordsToATsFile() {
        app.loginDirect()
        app.click("DE: Das Erste HD")
        app.waitFor("⏺ Aufnehmen")
        // The check passes on the first recorded request that contains /hls/ or ends in 101.ts, so
        // either form of fetching the channel counts.
        waitUntil("the player fetched the channel's segments") { Stubs.requests.any { it.contains("/hls/") || it.endsWith("101.ts") } }
        app.click("⏺ Aufnehmen")
        app.waitFor("Aufnahme läuft")
        val dir = Recorder.recordingsDir(app.activity)
        // listFiles gives null while the directory does not exist; orEmpty turns that into "no
        // files yet" rather than an error.
        waitUntil("the recording fills") { dir.listFiles().orEmpty().any { it.name.endsWith(".ts") && it.length() > 0 } }
        // The recorder pulls the channel's direct .ts path from the server, whatever URL form the
        // player used.
        assertTrue(Stubs.requests.contains("/live/demo/demo123/101.ts"))
        app.click("⏹ Aufnahme stoppen")
        app.waitFor("Aufnahme gespeichert")
        assertFalse(Recorder.isRecording())
    }

    @Test
    fun aDeadStreamIsReconnected() {
        val path = "/live/demo/demo123/999.ts"
        val rp = RobustLivePlayer(compose.activity)
        // The player is built on the activity directly, bypassing the UI, so the dead channel 999
        // can be played by URL.
        rp.playChannel(stubs.xtreamUrl + path, "999")
        // The player's retries and the reconnect wait on the device clock, which advances here as the looper idles.
        idleUntil("the dead stream fails", 60_000L, stepMs = 500L) { rp.player.playerError != null }
        assertTrue("the dead stream fails", rp.player.playerError != null)
        // This baseline is taken after the failure, so only requests made by the reconnect can
        // push the count above it; startsWith also counts the path with a query string.
        val before = Stubs.requests.count { it.startsWith(path) }
        idleUntil("reconnected", 60_000L, stepMs = 500L) { Stubs.requests.count { it.startsWith(path) } > before }
        assertTrue("reconnected", Stubs.requests.count { it.startsWith(path) } > before)
        rp.release()
    }

    @Test
    fun aReconnectDueBeforeAChannelSwitchLeavesTheNewChannelAlone() {
        val rp = RobustLivePlayer(compose.activity)
        rp.playChannel(stubs.xtreamUrl + "/live/demo/demo123/999.ts", "999")
        idleUntil("the dead stream fails", 60_000L, stepMs = 500L) { rp.player.playerError != null }
        rp.playChannel(stubs.xtreamUrl + "/live/demo/demo123/101.ts", "101")
        // A lambda, so each call re-reads the captured log and counts the start messages logged so
        // far.
        val starts = { ShadowLog.getLogsForTag("GalrolinIPTV").count { "Stream gestartet" in it.msg } }
        val before = starts()
        // The dead stream's reconnect was due at most 2 s from now.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS)
        // An unchanged count shows that the pending reconnect for channel 999 did not start or
        // restart the newly chosen channel 101.
        assertEquals(before, starts())
        rp.release()
    }

    @Test
    fun resumeStoreForgetsPositionsPast95Percent() {
        val ctx = compose.activity
        // 50,000 of 100,000 ms is 50 %, so the position is kept.
        ResumeStore.save(ctx, "movie:1", 50_000, 100_000)
        assertEquals(50_000, ResumeStore.position(ctx, "movie:1"))
        // 95,000 of 100,000 ms is exactly 95 %, and the position reads back as 0, so the limit
        // includes 95 % itself.
        ResumeStore.save(ctx, "movie:1", 95_000, 100_000)
        assertEquals(0, ResumeStore.position(ctx, "movie:1"))
        // With a duration of 0 no percentage can apply, and the position of 95,000 ms is kept as
        // given.
        ResumeStore.save(ctx, "live:1", 95_000, 0)
        assertEquals(95_000, ResumeStore.position(ctx, "live:1"))
    }

    @Test
    fun aSecondRecordingIsRefusedWhileOneRuns() {
        val ctx = compose.activity
        // The start returns a file named after the last argument plus .ts.
        val first = Recorder.start(ctx, "${stubs.xtreamUrl}/live/demo/demo123/101.ts", "Das Erste", "eins")
        try {
            assertTrue(first!!.name == "eins.ts")
            // While a recording runs, a second start returns null instead of a file.
            assertNull(Recorder.start(ctx, "${stubs.xtreamUrl}/live/demo/demo123/102.ts", "ZDF", "zwei"))
        } finally { Recorder.stop() }
    }
}
