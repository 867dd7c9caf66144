/*
 * Tests the app shell through the UI: the profile picker, failed and successful direct login,
 * pairing with and without a security password, every home section, and the guide.
 */
package com.galrolin.iptv

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import com.galrolin.iptv.stubs.StubsRule
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The app shell from MainActivity: profile picker, pairing and login, home and its sections. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val stubs = StubsRule()
    private val compose = createAndroidComposeRule<MainActivity>()
    @get:Rule val chain: RuleChain = RuleChain.outerRule(stubs).around(compose)
    /**
     * No login here, so each test starts at the profile picker.
     */
    private val app by lazy { AppDriver(compose) }

    @Test
    fun profilesAreAddedRenamedDeletedAndChosen() {
        app.waitFor("Wer schaut?")
        // Adds a profile, renames it from Kinder to Kids, then deletes the default profile.
        app.click("Neues Profil"); app.type("Name", "Kinder"); app.click("Anlegen")
        app.longClick("Kinder"); app.type("Name", "Kids"); app.click("Umbenennen")
        app.longClick("Standard"); app.click("Profil löschen"); app.click("Löschen")
        compose.waitForIdle()
        assertFalse(app.has("Standard"))
        app.chooseProfile("Kids")
        // Kids is the only profile left in the store.
        assertEquals(listOf("Kids"), ProfileStore.list(app.activity).map { it.name })
        // Choosing the profile makes it the active one.
        assertEquals(ProfileStore.list(app.activity).single().id, ProfileStore.activeId(app.activity))
    }

    @Test
    fun directLoginLeadsToTheLoadedHomeAndEverySectionOpens() {
        app.loginDirect()
        app.waitFor("DE: Das Erste HD")
        app.click("Filme"); app.waitFor("Der Leuchtturm am Ende der Welt")
        app.click("Serien"); app.waitFor("Hafenwache")
        app.click("Downloads"); app.waitFor("Downloads")
        // The guide is taken as open once its Sender header shows.
        app.click("Programmübersicht"); app.waitFor("Sender")
        app.click("Einstellungen"); app.waitFor("Mein Player")
    }

    @Test
    fun aWrongLoginShowsItsError() {
        app.chooseProfile()
        app.type("Server-URL", stubs.xtreamUrl); app.type("Benutzername", "demo"); app.type("Passwort", "falsch")
        app.click("Anmelden")
        app.waitFor("Anmeldung fehlgeschlagen")
    }

    @Test
    fun pairingWithThePanelLeadsToTheLoadedHome() {
        app.chooseProfile()
        app.click("Prüfen")
        // Before the player is registered on the panel, Prüfen reports that no playlist is stored.
        app.waitFor("Noch keine Playlist hinterlegt")
        // Registers this device's player id and pairing password on the stub panel.
        app.registerOnPanel()
        app.click("Prüfen")
        app.waitFor("Alle Kanäle")
    }

    @Test
    fun anEncryptedLineAsksForTheSecurityPassword() {
        app.chooseProfile()
        // The line is registered with a security password, so Prüfen leads to the unlock prompt.
        app.registerOnPanel(security = "geheim")
        app.click("Prüfen")
        app.type("Sicherheits-Passwort", "falsch"); app.click("Entsperren")
        // A wrong security password keeps the prompt open with an error.
        app.waitFor("Passwort falsch")
        app.type("Sicherheits-Passwort", "geheim"); app.click("Entsperren")
        app.waitFor("Alle Kanäle")
    }

    @Test
    fun theGuideShowsTodaysProgrammesFromBothSourcesAndPlaysAChannel() {
        app.loginDirect()
        app.click("Programmübersicht")
        // The live marker shows that today's programmes are drawn against the current time.
        app.waitFor("● LIVE")
        app.waitFor("Krimi am Abend")   // Das Erste, from the provider's XMLTV
        app.waitFor("Kulturzeit")       // 3sat has no EPG id: epg.pw by its name
        app.click("DE: ZDF HD")
        // Tapping a channel in the guide opens the player, whose record button appears.
        app.waitFor("⏺ Aufnehmen")
    }
}
