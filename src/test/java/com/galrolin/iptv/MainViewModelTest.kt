/*
 * Drives MainViewModel and the panel login function directly against the stubs, polling the main
 * looper with idleUntil until callbacks and state settle. Covers direct login, refused logins,
 * pairing with plain and encrypted lines, re-pairing a line without an EPG link, stable device
 * ids, and the calls that need no screen.
 */
package com.galrolin.iptv

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.galrolin.iptv.login as panelLogin
import com.galrolin.iptv.stubs.Line
import com.galrolin.iptv.stubs.Player
import com.galrolin.iptv.stubs.Stubs
import com.galrolin.iptv.stubs.StubsRule
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Login, pairing and loading through MainViewModel against the stand-ins, as the app joins them. */
@RunWith(RobolectricTestRunner::class)
class MainViewModelTest {
    @get:Rule val stubs = StubsRule()
    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * JUnit creates a new test instance for each test, so each test gets a fresh view model.
     */
    private val vm = MainViewModel(app)

    @Test
    fun directLoginSavesTheLineAndLoadsCategoriesAndChannels() {
        var result: Pair<Boolean, String>? = null
        // The URL is given with a trailing slash, and the saved line holds it without one.
        vm.login(stubs.xtreamUrl + "/", "demo", "demo123") { ok, msg -> result = ok to msg }
        // Waits both for the callback and for the channels to finish loading into Ready.
        idleUntil("login") { result != null && vm.state is AppState.Ready }
        assertTrue(result!!.first)
        assertEquals(listOf(CredStore.Creds(stubs.xtreamUrl, "demo", "demo123")), CredStore.loadAll(app))
        val ready = vm.state as AppState.Ready
        assertEquals(stubs.catalogue.live_categories.map { it.category_name }, ready.categories.map { it.name })
        assertEquals(stubs.catalogue.channels.map { it.name }, ready.channels.map { it.name })
        // The first channel's category name is filled in from the loaded categories.
        assertEquals("Deutschland", ready.channels.first().categoryName)
    }

    @Test
    fun loginIsRefusedForWrongCredentialsAndWhenThePanelSaysTheAccountExpired() {
        var result: Pair<Boolean, String>? = null
        vm.login(stubs.xtreamUrl, "demo", "falsch") { ok, msg -> result = ok to msg }
        idleUntil("login") { result != null }
        assertFalse(result!!.first)
        // A refused login saves no line.
        assertTrue(CredStore.loadAll(app).isEmpty())
        var checked: Pair<Boolean, String?>? = null
        // The panel-checking login reports on the main thread, so it runs off it.
        Thread { runBlocking { vm.panelLogin(stubs.xtreamUrl, "alt", "alt789") { ok, msg -> checked = ok to msg } } }.start()
        idleUntil("checked login") { checked != null }
        // The panel accepts the password but reports the account as expired, and that status
        // becomes the message.
        assertEquals(false to "Abo-Status: Expired", checked)
        assertTrue(CredStore.loadAll(app).isEmpty())
    }

    @Test
    fun pairingWithAPlainLineSavesItAndLoadsContent() {
        // A registered player id with its pairing password pairs at once and saves the demo line.
        assertTrue(vm.pairAndLoad("00:1A:79:00:00:01", "paar-0001"))
        assertFalse(vm.unlockNeeded)
        assertEquals(listOf("demo"), CredStore.loadAll(app).map { it.user })
        idleUntil("channels") { vm.state is AppState.Ready }
        // A wrong pairing password fails without asking for a security password.
        assertFalse(vm.pairAndLoad("00:1A:79:00:00:01", "falsch"))
        assertFalse(vm.unlockNeeded)
    }

    @Test
    fun aLineWithoutEpgLinkIsPairedAgainOnlyOnce() {
        val id = CredStore.playerId(app); val pw = CredStore.pairingPw(app)
        // Adds a player for this device whose only line has no EPG link.
        Stubs.catalogue!!.players += Player(id, pw, null, null, true, listOf(Line("Ohne EPG", "demo", no_epg = true)))
        assertTrue(vm.pairAndLoad(id, pw))
        // Counts pairing requests the stub server has seen.
        val pairs = { Stubs.requests.count { it == "/api/v1/pair" } }
        idleUntil("the EPG load after the second pairing") { pairs() >= 2 && vm.state is AppState.Ready && vm.epgStatus.value.startsWith("Anbieter") }
        // The extra second gives any further pairing time to arrive; exactly two show it happens
        // only once.
        Thread.sleep(1_000)
        assertEquals(2, pairs())
    }

    @Test
    fun anEncryptedLineOpensOnlyWithTheRightSecurityPassword() {
        // An encrypted line fails the first pairing and sets unlockNeeded instead.
        assertFalse(vm.pairAndLoad("00:1A:79:00:00:02", "paar-0002"))
        assertTrue(vm.unlockNeeded)
        // A wrong security password sets an error and saves nothing.
        assertFalse(vm.unlockLine("falsch"))
        assertTrue(vm.unlockError.isNotEmpty())
        assertTrue(CredStore.loadAll(app).isEmpty())
        assertTrue(vm.unlockLine("geheim-0002"))
        assertFalse(vm.unlockNeeded)
        // The unlocked player holds two lines, saved in panel order: gast, then demo.
        assertEquals(listOf("gast", "demo"), CredStore.loadAll(app).map { it.user })
        assertEquals(stubs.xtreamUrl, CredStore.loadAll(app).first().url)
        idleUntil("channels") { vm.state is AppState.Ready }
    }

    @Test
    fun credStoreKeepsPlayerIdAndPairingPasswordAcrossCalls() {
        val id = CredStore.playerId(app)
        val pw = CredStore.pairingPw(app)
        // The player id is six uppercase hex pairs joined by colons, and the pairing password has
        // 12 characters.
        assertTrue(Regex("([0-9A-F]{2}:){5}[0-9A-F]{2}").matches(id))
        assertEquals(12, pw.length)
        // Repeated calls return the same values, so they are stored after the first call.
        assertEquals(id, CredStore.playerId(app))
        assertEquals(pw, CredStore.pairingPw(app))
    }

    @Test
    fun thePublicCallsWithoutAScreenWork() {
        // A registered player reports true for both parts of the pair.
        assertEquals(true to true, vm.fetchPlayerStatus("00:1A:79:00:00:01"))
        assertTrue(vm.sendSupport("00:1A:79:00:00:01", "Bild ruckelt"))
        assertTrue(Stubs.supportMessages.any { "Bild ruckelt" in it })
        assertTrue(vm.pairAndLoad("00:1A:79:00:00:01", "paar-0001"))
        val start = System.currentTimeMillis() / 1000 - 3600
        // The timeshift URL starts an hour back, and the stub must answer it with 200.
        val timeshift = java.net.URL(vm.creds!!.timeshiftUrl("101", start, 1)).openConnection() as java.net.HttpURLConnection
        assertEquals(200, timeshift.responseCode)
        vm.xmltvReady.value = true
        // Clearing the EPG resets the ready flag set just before.
        vm.clearEpg()
        assertFalse(vm.xmltvReady.value)
        vm.logout(app)
        // Logging out returns to NeedsLogin and deletes the saved lines.
        assertEquals(AppState.NeedsLogin, vm.state)
        assertTrue(CredStore.loadAll(app).isEmpty())
    }
}
