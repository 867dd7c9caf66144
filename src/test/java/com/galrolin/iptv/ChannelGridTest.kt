/*
 * Tests the live channel list end to end. StubsRule brings up the stubbed panel before the compose
 * rule launches MainActivity, and the first use of app logs in directly and lands on the channel
 * list. Assertions read the on-screen order through shown(), which keeps those of the five known
 * channel names that are displayed and sorts them by vertical position. The tests cover category
 * filtering with the current EPG line, favourites, sort modes, manual moves, hiding, the category
 * menu and the FSK18 lock.
 */
package com.galrolin.iptv

import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import com.galrolin.iptv.stubs.StubsRule
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Live TV's channel list, driven from MainActivity against the stand-in panel. */
@RunWith(RobolectricTestRunner::class)
class ChannelGridTest {
    private val stubs = StubsRule()
    private val compose = createAndroidComposeRule<MainActivity>()
    /**
     * RuleChain makes StubsRule wrap the compose rule, so the stubs' setup runs before the
     * activity starts and their cleanup runs after it ends.
     */
    @get:Rule val chain: RuleChain = RuleChain.outerRule(stubs).around(compose)
    /**
     * Being lazy, the login waits until a test first touches app, after both rules are active;
     * every test here touches it, so each one starts logged in.
     */
    private val app by lazy { AppDriver(compose).also { it.loginDirect() } }

    /**
     * Channel display names in the number order of the stub catalogue, which the unfiltered list
     * is expected to show.
     */
    private val erste = "DE: Das Erste HD"; private val zdf = "DE: ZDF HD"; private val sat = "DE: 3sat"
    private val t24 = "DE: tagesschau24"; private val phoenix = "DE: phoenix HD"

    /** Category names also stand in EPG titles, so categories are clicked by their exact text. */
    private fun exact(text: String, long: Boolean = false) {
        // Waits up to 10 s for an exact match, then touches the first node with that text.
        compose.waitUntil(10_000) { app.has(text, substring = false) }
        // A touch-input click rather than performClick, so the same helper can also long-press.
        compose.onAllNodesWithText(text).onFirst().performTouchInput { if (long) longClick() else click() }
        compose.waitForIdle()
    }
    /**
     * Top edge of the first matching node in root coordinates; it is only used to compare
     * positions.
     */
    private fun top(text: String) = compose.onAllNodesWithText(text).onFirst().fetchSemanticsNode().boundsInRoot.top
    /**
     * Names not on screen drop out, so under a category filter the result is shorter, e.g. [t24,
     * phoenix] for Nachrichten.
     */
    private fun shown() = listOf(erste, zdf, sat, t24, phoenix).filter { app.has(it) }.sortedBy { top(it) }

    @Test
    fun theChannelsOfEachCategoryShowWithTheirEpgText() {
        assertEquals(listOf(erste, zdf, sat, t24, phoenix), shown())
        exact("Nachrichten")
        assertEquals(listOf(t24, phoenix), shown())
        val ch = stubs.catalogue.channels.first { it.name == t24 }
        val now = System.currentTimeMillis() / 1000
        // The slot covering now: start is inclusive and stop exclusive, both in seconds.
        val slot = stubs.catalogue.slots(ch).first { now >= it.start && now < it.stop }
        // hhmm takes milliseconds, hence slot.start * 1000; the expected line joins the start time
        // and the slot title.
        app.waitFor("Jetzt: ${XmltvEpg.hhmm(slot.start * 1000)} ${slot.title}")
    }

    @Test
    fun favouritesAreMarkedAndListed() {
        // The tab label carries the favourite count, so "(0)" also checks that nothing is marked
        // yet.
        app.click("Favoriten (0)")
        app.waitFor("Noch keine Favoriten")
        app.click("Alle Kanäle")
        // Index 1 is the button of the second channel in number order, ZDF, which is why the
        // favourites list holds only zdf.
        compose.onAllNodesWithText("☆ Merken")[1].performClick()
        app.click("Favoriten (1)")
        assertEquals(listOf(zdf), shown())
        app.waitFor("★ Favorit")
    }

    @Test
    fun sortModesOrderTheList() {
        app.click("A–Z")
        // All names share "DE: ", so A–Z orders by the rest and ignores case: 3sat, Das Erste,
        // phoenix, tagesschau24, ZDF.
        assertEquals(listOf(sat, erste, phoenix, t24, zdf), shown())
        app.click("Nummer")
        assertEquals(listOf(erste, zdf, sat, t24, phoenix), shown())
    }

    @Test
    fun aChannelMovesUpAndTheListTurnsManual() {
        app.longClick(sat)
        app.click("▲ Nach oben")
        // One step up swaps 3sat with ZDF, and the move also switches the stored sort mode to
        // manual.
        assertEquals(listOf(erste, sat, zdf, t24, phoenix), shown())
        assertEquals("manual", ChannelPrefs.sortMode(app.activity))
    }

    @Test
    fun aHiddenChannelLeavesTheListAndComesBack() {
        app.longClick(zdf)
        app.click("🚫 Ausblenden")
        // has matches substrings, so false means no node mentions ZDF at all.
        assertFalse(app.has(zdf))
        // The toggle's label shows how many channels are hidden, here one.
        app.click("👁 Ausgeblendete zeigen (1)")
        app.longClick(zdf)
        app.click("👁 Wieder einblenden")
        app.click("Ausgeblendete verbergen")
        // After unhiding and switching the toggle off, the full number order is back.
        assertEquals(listOf(erste, zdf, sat, t24, phoenix), shown())
    }

    @Test
    fun theCategoryMenuReordersRenamesAndHides() {
        exact("Nachrichten", long = true)
        app.click("▲ Nach oben")
        // Category order is checked through on-screen positions, not stored values.
        assertTrue(top("Nachrichten") < top("Deutschland"))
        exact("Nachrichten", long = true)
        app.click("✏️ Umbenennen")
        // onNode needs exactly one match, so the rename dialog must hold a single text field.
        compose.onNode(hasSetTextAction()).performTextReplacement("Infos")
        app.click("Speichern"); app.click("Schließen")
        exact("Infos", long = true)
        app.click("🚫 Ausblenden")
        // Once hidden, no node shows the renamed category anywhere.
        compose.onAllNodesWithText("Infos").assertCountEquals(0)
    }

    @Test
    fun theFsk18LockTakesTheRightPinAndGuardsPlaying() {
        app.longClick(zdf)
        app.click("🔒 FSK18 sperren")
        // Without a parental PIN nothing can be locked.
        app.waitFor("Zuerst in den Einstellungen eine Eltern-PIN setzen.")
        // With no PIN stored, any entered PIN is refused.
        app.type("Eltern-PIN", "123456"); app.click("Bestätigen")
        app.waitFor("Falsche PIN")
        // Stores the PIN directly instead of going through the settings screen.
        ParentalControl.setPin(app.activity, "123456")
        app.type("Eltern-PIN", "654321"); app.click("Bestätigen")
        app.waitFor("Falsche PIN")
        // "102" is the stream id the test expects for ZDF; the wrong PIN must leave it unlocked.
        assertFalse(ChannelPrefs.isLocked(app.activity, "102"))
        app.type("Eltern-PIN", "123456"); app.click("Bestätigen")
        assertTrue(ChannelPrefs.isLocked(app.activity, "102"))
        // Opening the now-locked channel asks for the PIN before playing.
        app.click(zdf)
        app.waitFor("PIN eingeben")
        "123456".forEach { exact(it.toString()) }
        // The record button belongs to the player, so seeing it shows that the six keypad digits
        // opened the gate.
        app.waitFor("⏺ Aufnehmen")
    }
}
