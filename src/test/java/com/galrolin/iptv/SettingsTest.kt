/*
 * Tests for the Einstellungen screen, at a fixed landscape size of 1280×720 dp. Each test first
 * pairs the box with the panel described by Stubs.catalogue through openSettings. It then operates
 * controls by their text and checks both the screen and the stores behind them: PlayPrefs,
 * EpgPrefs, ProfileStore, ParentalControl, CategoryPrefs, ChannelPrefs, VodDownloader and
 * Recorder. MainViewModel is read through ViewModelProvider for loaded lines, credentials and EPG
 * state. Several actions reload content and land on Live TV, so reopen navigates back into the
 * settings before the next check.
 */
package com.galrolin.iptv

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import com.galrolin.iptv.stubs.Line
import com.galrolin.iptv.stubs.Player
import com.galrolin.iptv.stubs.Stubs
import com.galrolin.iptv.stubs.StubsRule
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows
import org.robolectric.annotation.Config

/** Einstellungen, reached through MainActivity after pairing with the stand-in panel. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h720dp-land")
class SettingsTest {
    private val stubs = StubsRule()
    private val compose = createAndroidComposeRule<MainActivity>()
    /**
     * The servers run outside the activity's lifetime, so the panel can be changed or stopped
     * while the screen is open.
     */
    @get:Rule val chain: RuleChain = RuleChain.outerRule(stubs).around(compose)
    private val app by lazy { AppDriver(compose) }
    /**
     * These are getters, so each access uses the activity and view model current at that moment.
     */
    private val ctx get() = app.activity
    /**
     * ViewModelProvider on the same activity returns the instance the screen itself uses, so its
     * state matches what is shown.
     */
    private val vm get() = ViewModelProvider(app.activity)[MainViewModel::class.java]
    /**
     * The player id doubles as the key of this box's panel entry and of its stored player name.
     */
    private val mac get() = CredStore.playerId(ctx)

    /** The stand-in panel's player for this box, with the given stand-in accounts as lines. */
    private fun panelPlayer(vararg accounts: String, active: Boolean = true) = Stubs.catalogue!!.players.run {
        // Any earlier entry for this id is removed first, so repeated calls replace the player
        // instead of adding a duplicate.
        removeAll { it.mac == mac }
        // Line names follow the account order: the accounts ("gast", "demo") give "Line A" for
        // gast and "Line B" for demo. The pairing password comes from CredStore, so the panel
        // accepts the box.
        add(Player(mac, CredStore.pairingPw(ctx), null, null, active, accounts.mapIndexed { i, a -> Line("Line ${'A' + i}", a) }))
    }

    /** Pairs with the stand-in panel and opens Einstellungen. */
    private fun openSettings(vararg accounts: String = arrayOf("demo")) {
        app.chooseProfile()
        panelPlayer(*accounts)
        // "Alle Kanäle" appears only once pairing has loaded the content, so settings are opened
        // after that load.
        app.click("Prüfen"); app.waitFor("Alle Kanäle")
        reopen()
    }

    private fun reopen() {
        // The back step runs only when that button is shown, so reopen works both from Live TV and
        // from a page that offers it.
        if (app.has("← Zurück")) app.click("← Zurück")
        app.click("Einstellungen"); app.waitFor("Mein Player")
    }

    private fun scrollTo(text: String) {
        // onNode expects exactly one scrollable container on screen, and matches the target by
        // substring.
        compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(text, substring = true))
        compose.waitForIdle()
    }

    /**
     * Scrolling first brings off-screen entries into view before they are clicked.
     */
    private fun tap(text: String) { scrollTo(text); app.click(text) }

    /**
     * The replacement goes to the single editable field on screen, whatever its label.
     */
    private fun type(value: String) { compose.onNode(hasSetTextAction()).performTextReplacement(value); compose.waitForIdle() }

    /**
     * The wait ends once the text is no longer found, and it fails after 20 s.
     */
    private fun gone(text: String) = compose.waitUntil(20_000) { !app.has(text) }

    @Test
    fun everySectionShowsAndTheProfileSwitchLeadsToThePicker() {
        openSettings()
        listOf("Profil", "Mein Player", "Cache & Gerät", "EPG", "Speicher & Cache", "Aufnahmen & Timeshift",
            "Kategorien & Sortierung", "Kindersicherung", "Support").forEach {
            // Each header is scrolled into view before its existence is asserted.
            scrollTo(it); compose.onNodeWithText(it).assertExists()
        }
        tap("Profil wechseln")
        app.waitFor("Wer schaut?")
    }

    @Test
    fun aProfileLineIsBoundAndUnboundAndTheActiveLineFollows() {
        openSettings("gast", "demo")
        // The second line belongs to "demo", because openSettings was given ("gast", "demo") in
        // that order.
        val lineB = vm.lines()[1].second
        // Choosing a line reloads the content, which leads back to Live TV.
        app.click("Line wählen"); app.click("▾")
        compose.onNodeWithText(lineB).performClick()
        app.waitFor("Alle Kanäle")
        // Binding Line B switches the active credentials to demo.
        assertEquals("demo", vm.creds?.user)
        reopen(); app.waitFor("Line: $lineB")
        app.click("Line wählen"); app.click("▾")
        // "Automatisch" removes the binding: the active profile has no line key, and the
        // credentials fall back to the first line, gast.
        compose.onNodeWithText("Automatisch").performClick()
        app.waitFor("Alle Kanäle")
        assertNull(ProfileStore.lineKey(ctx, ProfileStore.activeId(ctx)!!))
        assertEquals("gast", vm.creds?.user)
    }

    @Test
    fun linesAreReloadedFromThePanel() {
        openSettings("demo")
        // The panel now lists a second line, which the box learns of only through the reload.
        panelPlayer("demo", "gast")
        app.click("Lines vom Panel neu laden")
        app.waitFor("Alle Kanäle")
        // The reload keeps the panel's order, demo before gast.
        assertEquals(listOf("demo", "gast"), vm.allProviders.map { it.user })
    }

    @Test
    fun thePanelInfoShowsThePanelsAnswer() {
        openSettings()
        app.waitFor("Panel-Info: Xtream-API freigeschaltet · Senden an Player (PC) freigeschaltet.")
        // An inactive player changes only the "Senden an Player" part of the panel's answer.
        panelPlayer("demo", active = false)
        reopen()
        app.waitFor("Xtream-API freigeschaltet · Senden an Player (PC) gesperrt (Anbieter).")
        // With the servers stopped, the next opening of the screen finds the panel unreachable.
        Stubs.stop()
        reopen()
        app.waitFor("Panel-Info: nicht erreichbar")
    }

    @Test
    fun theSwitchesAndThePlayerNamePersist() {
        openSettings()
        scrollTo("Spielernamen ändern")
        // The switches are picked by position. One click each leaves the first off and the second
        // on, so their starting states were on and off.
        compose.onAllNodes(isToggleable())[0].performClick()
        compose.onAllNodes(isToggleable())[1].performClick()
        tap("Spielernamen ändern")
        type("Wohnzimmer")
        app.click("Fertig")
        assertFalse(PlayPrefs.showPcLive(ctx))
        assertTrue(PlayPrefs.panelAutoSheet(ctx))
        // The name is stored per player id.
        assertEquals("Wohnzimmer", PlayPrefs.playerName(ctx, mac))
        reopen()
        app.waitFor("Wohnzimmer")
        // After reopen the switches still show the stored values, so they are read from PlayPrefs
        // on each opening.
        compose.onAllNodes(isToggleable())[0].assertIsOff()
        compose.onAllNodes(isToggleable())[1].assertIsOn()
    }

    @Test
    fun theBufferChoicePersistsWithinTheDeviceLimit() {
        openSettings()
        val max = DeviceCap.maxBufferSec(ctx)
        scrollTo("Live-TV-Puffer")
        app.waitFor("bis $max s Cache")
        val slider = compose.onNode(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress))
        // Setting the slider to 10 stores exactly 10 seconds.
        slider.performSemanticsAction(SemanticsActions.SetProgress) { it(10f) }
        app.waitFor("10 s von maximal $max s")
        assertEquals(10, PlayPrefs.bufferSec(ctx))
        // A value 100 above the device's maximum ends up stored as the maximum.
        slider.performSemanticsAction(SemanticsActions.SetProgress) { it(max + 100f) }
        assertEquals(max, PlayPrefs.bufferSec(ctx))
        reopen(); scrollTo("Live-TV-Puffer")
        app.waitFor("$max s von maximal $max s")
    }

    @Test
    fun epgSourcesToggleAndAnOwnLinkLoadsWhileAnInvalidOneIsRefused() {
        openSettings()
        // Each change reloads the EPG; the next waits until that load has told its result.
        fun loaded(status: String) {
            // Both the busy flag and the status text are awaited, so a status left from the
            // previous load cannot satisfy the wait.
            compose.waitUntil(30_000) { !vm.epgBusy.value && status in vm.epgStatus.value }
            app.waitFor(status)
        }
        scrollTo("epg.pw (frei)")
        loaded("epg.pw: aktuell") // the first load, started by pairing, ends before the first switch
        app.click("epg.pw (frei)"); loaded("epg.pw: aus")
        app.click("Eigener Link (Panel / Rytec)"); loaded("Eigener Link: aktuell")
        // After the two switches the provider's guide and the own link are on, and epg.pw is off.
        assertEquals(EpgPrefs.Auswahl(anbieter = true, eigenerLink = true, epgpw = false), EpgPrefs.lesen(ctx))
        app.click("Eigene Adresse eintragen")
        // An address with an ftp scheme is refused, and nothing is stored.
        type("ftp://kein-xmltv"); app.click("Übernehmen")
        assertEquals("", EpgPrefs.eigeneUrlLesen(ctx))
        // A switch afterwards keeps the refused address unstored and the address line empty.
        app.click("epg.pw (frei)"); loaded("epg.pw: aktuell")
        assertEquals("", EpgPrefs.eigeneUrlLesen(ctx))
        app.waitFor("Eigene Adresse eintragen")
        app.click("epg.pw (frei)"); loaded("epg.pw: aus")
        app.click("Eigene Adresse")
        // A missing file on the Xtream server ends the load with the "Fehler" status.
        type("${Stubs.xtreamUrl}/gibt-es-nicht.xml"); app.click("Übernehmen"); loaded("Eigener Link: Fehler")
        val own = "https://panel.example/epg/rytec.xml"
        app.click("Eigene Adresse")
        // A reachable own address loads, and then all three sources report their state in one
        // status line.
        type(own); app.click("Übernehmen"); loaded("Anbieter: aktuell · Eigener Link: aktuell · epg.pw: aus")
        assertEquals(own, EpgPrefs.eigeneUrlLesen(ctx))
    }

    @Test
    fun cacheAndDownloadSizesShowAndClear() {
        openSettings()
        // Both caches are emptied first, so the sizes shown come only from the files written here.
        ctx.externalCacheDir!!.deleteRecursively(); ctx.cacheDir.deleteRecursively()
        // 2 shl 20 is 2 MiB in the external cache and 1 shl 20 is 1 MiB in the internal cache; the
        // screen sums them as "3,0 MB".
        File(ctx.externalCacheDir, "epg.bin").writeBytes(ByteArray(2 shl 20))
        File(ctx.cacheDir, "logo.png").writeBytes(ByteArray(1 shl 20))
        // 5 shl 19 is 2.5 MiB of downloads, shown as "2,5 MB" with a decimal comma.
        VodDownloader.downloadsDir(ctx).apply { mkdirs() }.resolve("film.mp4").writeBytes(ByteArray(5 shl 19))
        scrollTo("Downloads (Serien)")
        app.waitFor("3,0 MB"); app.waitFor("2,5 MB")
        app.click("Cache & Logos löschen")
        // Clearing the cache leaves the downloads' size untouched.
        app.waitFor("0,0 MB"); app.waitFor("2,5 MB")
        app.click("Downloads löschen")
        gone("2,5 MB")
        // Deleting downloads removes the directory itself, not just its files.
        assertFalse(VodDownloader.downloadsDir(ctx).exists())
    }

    @Test
    fun recordingsAreListedAndDeletedAndTheLookbackPersists() {
        val dir = Recorder.recordingsDir(ctx)
        // 3 shl 19 is 1.5 MiB. The two modification times make Tagesschau the newer file.
        File(dir, "Krimi am Abend.ts").apply { writeBytes(ByteArray(3 shl 19)); setLastModified(1_000_000L) }
        File(dir, "Tagesschau.ts").apply { writeBytes(ByteArray(1 shl 20)); setLastModified(2_000_000L) }
        openSettings()
        scrollTo("Alle Aufnahmen löschen")
        app.waitFor("1,5 MB"); app.waitFor("Tagesschau")
        // The first "Löschen" removes Tagesschau, so the list shows the newest recording first.
        compose.onAllNodesWithText("Löschen")[0].performClick()
        gone("Tagesschau")
        assertEquals(listOf("Krimi am Abend.ts"), dir.list()!!.toList())
        app.click("Alle Aufnahmen löschen")
        app.waitFor("Noch keine Aufnahmen.")
        app.click("30 Min")
        // "30 Min" is stored in milliseconds: 30 × 60,000 = 1,800,000.
        assertEquals(30 * 60_000L, PlayPrefs.lookback(ctx))
    }

    @Test
    fun liveCategoryAndChannelSettingsReset() {
        openSettings()
        // The category is hidden without a context and the channel is locked with one. Both resets
        // clear their state.
        CategoryPrefs.hide("live", "2")
        ChannelPrefs.setLocked(ctx, "101", true)
        scrollTo("Kanal-Verwaltung zurücksetzen")
        app.click("Live-Kategorien zurücksetzen")
        app.click("Kanal-Verwaltung zurücksetzen")
        assertTrue(CategoryPrefs.hiddenIds("live").isEmpty())
        assertFalse(ChannelPrefs.isLocked(ctx, "101"))
    }

    @Test
    fun theParentalPinIsSetChangedAndRemoved() {
        openSettings()
        scrollTo("Kindersicherung: Aus")
        fun save(label: String, newPin: String, repeat: String, msg: String) {
            // save types the new PIN and its repetition, taps Speichern, then waits for the given
            // message.
            app.type(label, newPin); app.type("PIN wiederholen", repeat); tap("Speichern"); app.waitFor(msg)
        }
        tap("PIN setzen")
        val neu = "Neue PIN (4–6 Ziffern)"
        // "12" is refused for having fewer than 4 digits. Then a mismatched repetition is refused,
        // and "1234" is finally stored.
        save(neu, "12", "12", "PIN muss mindestens 4 Ziffern haben")
        save(neu, "1234", "1235", "PINs stimmen nicht überein")
        save(neu, "1234", "1234", "PIN gesetzt")
        tap("Ändern")
        // A wrong current PIN blocks the change, and the right one lets 5678 replace 1234.
        app.type("Aktuelle PIN", "0000"); save("Neue PIN", "5678", "5678", "Falsche PIN")
        app.type("Aktuelle PIN", "1234"); save("Neue PIN", "5678", "5678", "PIN gesetzt")
        assertTrue(ParentalControl.verify(ctx, "5678"))
        tap("Entfernen")
        fun remove(pin: String, msg: String) {
            // The form's confirm is the second "Entfernen" node; the first is the section's button
            // that opened the form.
            app.type("Aktuelle PIN", pin); scrollTo("Abbrechen"); compose.onAllNodesWithText("Entfernen")[1].performClick(); app.waitFor(msg)
        }
        // After the change, the old PIN 1234 no longer counts.
        remove("1234", "Falsche PIN")
        remove("5678", "PIN entfernt")
        assertFalse(ParentalControl.isEnabled(ctx))
    }

    @Test
    fun theSupportButtonsStartTheirIntents() {
        openSettings()
        scrollTo("support@provider.example")
        // The shadow application records every started activity, and nextStartedActivity hands
        // them out in start order.
        val started = Shadows.shadowOf(ctx.application)
        app.click("support@provider.example")
        assertEquals("mailto:support@provider.example", started.nextStartedActivity.dataString)
        app.click("panel.provider.example")
        assertEquals("https://panel.provider.example", started.nextStartedActivity.dataString)
    }
}
