/*
 * Tests of the Filme, Serien and Downloads screens in MainActivity, driven through AppDriver
 * against the servers from StubsRule. Each test navigates by visible text and checks the outcome
 * through the screen, ResumeStore, the "seekTo" lines that ShadowLog captures, the activities
 * started for the trailer, and the files in VodDownloader's directory. Player waits are advanced
 * by idling the looper, and download waits poll VodDownloader.items.
 */
package com.galrolin.iptv

import android.view.KeyEvent
import org.junit.rules.ExternalResource
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.performClick
import com.galrolin.iptv.stubs.StubsRule
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

/** Filme, Serien and Downloads, driven from MainActivity against the stand-ins. */
@RunWith(RobolectricTestRunner::class)
class VodScreensTest {
    private val stubs = StubsRule()
    private val compose = createAndroidComposeRule<MainActivity>()
    /** VodDownloader's list lives as long as the JVM: an earlier test's downloads are dropped. */
    private val reset = object : ExternalResource() { override fun before() = VodDownloader.items.clear() }
    /**
     * The reset sits between the servers and the activity, so the list is emptied before the
     * screen first reads it.
     */
    @get:Rule val chain: RuleChain = RuleChain.outerRule(stubs).around(reset).around(compose)
    private val app by lazy { AppDriver(compose) }
    private val movie = "Der Leuchtturm am Ende der Welt"

    /**
     * "3 Filme" is the full count, so the grid has loaded before any filtering.
     */
    private fun movies() { app.loginDirect(); app.click("Filme"); app.waitFor("3 Filme") }
    private fun gone(text: String) = compose.waitUntil(20_000) { !app.has(text) }
    /**
     * Back is sent through the dispatcher on the UI thread, as a system back would arrive.
     */
    private fun back() = compose.runOnUiThread { app.activity.onBackPressedDispatcher.onBackPressed() }
    /**
     * Only the key-down event is sent.
     */
    private fun key(code: Int) = compose.runOnUiThread { app.activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, code)) }
    /**
     * This polls for up to 30 s until the download's status is "complete".
     */
    private fun done(id: String) = compose.waitUntil(30_000) { VodDownloader.items.any { it.id == id && it.status == "complete" } }

    @Test
    fun movieGridListsByCategoryAndSearch() {
        movies()
        app.click("Filme: Komödie"); app.waitFor("1 Filme")
        assertTrue(app.has("Sommer in Kiel")); assertFalse(app.has("Die Bergwacht"))
        // The search term "berg" finds "Die Bergwacht", so the search ignores case.
        app.click("Alle Filme"); app.click("Film suchen…"); app.type("Film suchen…", "berg")
        app.waitFor("1 Filme"); assertTrue(app.has("Die Bergwacht")); assertFalse(app.has(movie))
    }

    @Test
    fun aHiddenMovieCategoryDropsOut() {
        movies()
        // Hiding the category brings the count from 3 to 1, so Abenteuer held two films, this
        // movie among them.
        app.longClick("Filme: Abenteuer"); app.click("🚫 Ausblenden")
        app.waitFor("1 Filme"); assertFalse(app.has("Filme: Abenteuer")); assertFalse(app.has(movie))
    }

    @Test
    fun movieDetailShowsTmdbDataAndOpensTheTrailer() {
        movies(); app.click(movie)
        // The TMDb runtime of 104 shows as "104 Min".
        app.waitFor("Jede Karte führt irgendwohin."); assertTrue(app.has("104 Min")); assertTrue(app.has("Drama"))
        app.click("▶ Trailer")
        assertEquals("https://www.youtube.com/watch?v=tr1001", shadowOf(app.activity).nextStartedActivity.dataString)
    }

    @Test
    fun moviePlaysResumesAndStartsOver() {
        movies()
        // A duration of 0 keeps the 45,000 ms position unchanged.
        ResumeStore.save(app.activity, "movie:1001", 45_000, 0)
        app.click(movie); app.click("▶ Fortsetzen")
        // The player waits on the device clock, which advances here as the looper idles.
        idleUntil("the movie's resume seek", 60_000, 200) { ShadowLog.getLogsForTag("GalrolinIPTV").any { it.msg == "seekTo 45000ms" } }
        back(); app.click("▶  Abspielen")
        // Starting over resets the stored position to 0.
        assertEquals(0L, ResumeStore.position(app.activity, "movie:1001"))
        // The detail screen's download button disappearing shows that the player has taken over
        // the screen.
        gone("Herunter")
    }

    @Test
    fun anEpisodeResumesAtItsSavedPosition() {
        app.loginDirect(); app.click("Serien"); app.click("Hafenwache"); app.waitFor("Nebel über der Elbe")
        // The position is saved before the episode is opened, so the player reads it at start.
        ResumeStore.save(app.activity, "series:50101", 20_000, 0)
        app.click("Nebel über der Elbe")
        idleUntil("the episode's resume seek", 60_000, 200) { ShadowLog.getLogsForTag("GalrolinIPTV").any { it.msg == "seekTo 20000ms" } }
    }

    @Test
    fun movieDownloads() {
        movies(); app.click(movie); app.click("⬇ Herunterladen")
        app.waitFor("✓ Heruntergeladen", 30_000)
        assertTrue(VodDownloader.localFile(app.activity, "movie:1001")!!.length() > 0)
    }

    @Test
    fun seriesDetailListsSeasonsAndQueuesTheSeason() {
        app.loginDirect(); app.click("Serien"); app.click("Hafenwache")
        app.waitFor("Ebbe"); assertTrue(app.has("Nebel über der Elbe"))
        // Switching seasons replaces the episode list: Sturmflut appears and Ebbe goes.
        app.click("▾"); app.click("Season 2"); app.waitFor("Sturmflut"); assertFalse(app.has("Ebbe"))
        app.click("▾"); app.click("Season 1"); app.click("Falsche Flagge")
        gone("Nebel über der Elbe")
        // The key presses come with real 300 ms pauses between them.
        repeat(5) { Thread.sleep(300); key(KeyEvent.KEYCODE_DPAD_RIGHT) }
        // After Falsche Flagge the queue offers Ebbe, the next episode of Season 1.
        app.waitFor("Nächste Folge: Ebbe"); app.click("▶ Jetzt abspielen"); app.waitFor("Ebbe")
    }

    @Test
    fun anEpisodeDownloads() {
        app.loginDirect(); app.click("Serien"); app.click("Hafenwache")
        // The row's bounds locate its buttons. hasText("", substring = true) matches any node that
        // has text, so its negation leaves only textless clickables. Those whose vertical centre
        // lies inside the row are kept, and the rightmost one is clicked through a matcher on its
        // semantics id.
        val row = app.waitFor("Nebel über der Elbe").fetchSemanticsNode().boundsInRoot
        // The row's last button without text is its download button.
        compose.onAllNodes(hasClickAction() and !hasText("", substring = true)).fetchSemanticsNodes()
            .filter { it.boundsInRoot.center.y in row.top..row.bottom }.maxBy { it.boundsInRoot.left }
            .let { n -> compose.onNode(androidx.compose.ui.test.SemanticsMatcher("id") { it.id == n.id }).performClick() }
        done("series:50101")
        // The downloads list names an episode as show · season · episode title.
        app.click("Downloads"); app.waitFor("Hafenwache · S1 · Nebel über der Elbe")
    }

    @Test
    fun downloadsScreenPlaysOfflineAndDeletes() {
        app.loginDirect()
        // The download is started directly rather than through the UI, and its completion is
        // awaited before the screen is opened.
        VodDownloader.start(app.activity, "movie:1003", "Die Bergwacht", "${stubs.xtreamUrl}/movie/demo/demo123/1003.ts", "ts")
        done("movie:1003")
        app.click("Downloads"); app.waitFor("1 offline verfügbar")
        app.click("Play"); gone("offline verfügbar"); app.waitFor("Die Bergwacht")
        // "Delete" opens a confirmation, and "Löschen" confirms it.
        back(); app.click("Delete"); app.click("Löschen")
        app.waitFor("Keine offline verfügbaren Titel")
        // Deletion removes the finished file from the downloads directory.
        assertFalse(File(VodDownloader.downloadsDir(app.activity), "movie:1003.ts").exists())
    }
}
