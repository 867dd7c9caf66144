/*
 * Tests how XmltvEpg reads XMLTV times, its name-based fallback, and MainViewModel's forced EPG
 * reload against the StubsRule servers and Robolectric's files.
 */
package com.galrolin.iptv

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.galrolin.iptv.stubs.StubsRule
import java.io.File
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** XmltvEpg's rules that the programme guide and now/next rest on. */
@RunWith(RobolectricTestRunner::class)
class EpgTest {
    @get:Rule val stubs = StubsRule()
    private val ctx = ApplicationProvider.getApplicationContext<Application>()

    /**
     * Formats ms as XMLTV time in a ±HHMM zone. For "+0200", the zone becomes GMT+02:00 and "
     * +0200" is appended, so the text names the same instant as ms.
     */
    private fun xt(ms: Long, zone: String) = SimpleDateFormat("yyyyMMddHHmmss", Locale.US)
        .apply { timeZone = TimeZone.getTimeZone("GMT" + zone.take(3) + ":" + zone.drop(3)) }.format(ms) + " " + zone

    @Test
    fun xmltvTimesAreReadWithTheirZoneOffsets() {
        // Start is minute-aligned because the format drops milliseconds, and it lies 30 minutes
        // back, so now falls inside the first programme.
        val start = System.currentTimeMillis() / 60_000 * 60_000 - 30 * 60_000
        val stop = start + 3_600_000
        val file = File(ctx.cacheDir, "guide.xml")
        // Start and stop are written in different offsets, +0200 and -0130; both must parse back
        // to the original instants.
        file.writeText("""<tv><programme channel="a" start="${xt(start, "+0200")}" stop="${xt(stop, "-0130")}"><title>Eins</title></programme>
            <programme channel="a" start="${xt(stop, "+0000")}" stop="${xt(stop + 3_600_000, "+0000")}"><title>Zwei</title></programme></tv>""")
        assertTrue(runBlocking { XmltvEpg.ensureLoaded(ctx, file.toURI().toString(), forceRefresh = true) })
        val (now, next) = XmltvEpg.getNowAndNext("a")
        // Matching the original milliseconds shows that each offset was applied.
        assertEquals(listOf(start, stop), listOf(now!!.start, now.stop))
        // The next programme is the one starting at the first one's stop.
        assertEquals("Zwei", next!!.title)
    }

    @Test
    fun theFallbackMatchesChannelsByNormalisedName() {
        // Country prefix, HD suffix, spaces and case are stripped: "DE: Das Erste HD" becomes
        // "daserste".
        assertEquals("daserste", XmltvEpg.normName("DE: Das Erste HD"))
        assertEquals(XmltvEpg.normName("Das Erste"), XmltvEpg.normName("DE: Das Erste HD"))
        assertTrue(runBlocking { XmltvEpg.loadFallback(ctx, forceRefresh = true) })
        // 3sat has no EPG id at the provider; epg.pw knows it by name.
        val (now, _) = XmltvEpg.bestNowAndNext("", "DE: 3sat")
        // The current title must be one of the shows the epg.pw stub lists for 3sat.
        assertTrue(now!!.title in stubs.catalogue.epg_pw.first { it.display_name == "3sat" }.shows)
    }

    @Test
    fun aForcedReloadReplacesTheStoredFiles() {
        val vm = MainViewModel(ctx)
        fun load() {
            // Clearing the status first lets the wait tell this load's result apart from the
            // previous one.
            vm.epgStatus.value = ""
            vm.loadXmltvEpg(force = true)
            idleUntil("EPG loaded") { vm.epgStatus.value.isNotEmpty() && !vm.epgBusy.value }
        }
        // The fourth argument points at the stub's XMLTV URL.
        vm.creds = CredStore.Creds(stubs.xtreamUrl, "demo", "demo123", "${stubs.xtreamUrl}/xmltv.php?username=demo&password=demo123")
        load()
        val file = File(ctx.filesDir, "xmltv.xml")
        assertTrue(file.exists())
        // Backdating the file makes a rewrite show up as a changed timestamp.
        file.setLastModified(1_000_000L)
        load()
        assertNotEquals(1_000_000L, file.lastModified())
        assertTrue(vm.epgStatus.value, vm.epgStatus.value.contains("Anbieter: aktuell"))
    }
}
