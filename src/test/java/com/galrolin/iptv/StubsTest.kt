/*
 * Checks that the servers started by StubsRule answer the app's own client code. XmltvEpg loads
 * the provider's guide and a fallback guide. A plain HttpURLConnection gets a range of a movie
 * file. TmdbMeta gets metadata, and OkHttp fetches the poster it names. The panel pairs a box and
 * hands out encrypted lines that SecCrypto opens. EncryptedSharedPreferences runs on top of the
 * keystore the stubs provide. Each test uses only the application context, with no activity.
 */
package com.galrolin.iptv

import android.content.Context
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import androidx.test.core.app.ApplicationProvider
import com.galrolin.iptv.stubs.StubsRule
import java.net.HttpURLConnection
import java.net.URL
import javax.net.ssl.HttpsURLConnection
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The stand-ins in stubs/ answer the app's own code from stubs/catalogue.json. */
@RunWith(RobolectricTestRunner::class)
class StubsTest {
    /**
     * As a plain rule, the servers start before each test and stop after it.
     */
    @get:Rule val stubs = StubsRule()
    private val ctx = ApplicationProvider.getApplicationContext<Context>()

    @Test fun xtreamServesGuideAndRangedMovie() = runBlocking {
        // The guide is requested with the Xtream credentials in the query, and the load reports
        // success as true.
        assertTrue(XmltvEpg.ensureLoaded(ctx, "${stubs.xtreamUrl}/xmltv.php?username=demo&password=demo123", forceRefresh = true))
        assertEquals("Morgenmagazin", XmltvEpg.programmesFor("das.erste.de").first().title)
        val c = URL("${stubs.xtreamUrl}/movie/demo/demo123/1001.ts").openConnection() as HttpURLConnection
        // The range asks for everything from byte 188 on. 188 bytes is one MPEG-TS packet, so the
        // reply begins at the second packet.
        c.setRequestProperty("Range", "bytes=188-")
        // 206 is Partial Content: the server honoured the range rather than sending the whole
        // file.
        assertEquals(206, c.responseCode)
        assertEquals(0x47, c.inputStream.use { it.read() })   // a TS packet starts right there
    }

    @Test fun epgPwServesTheChannelTheProviderLacks() = runBlocking {
        assertTrue(XmltvEpg.loadFallback(ctx, forceRefresh = true))
        // The fallback guide is looked up by the channel's display name, not by an EPG id.
        assertEquals("Kulturzeit", XmltvEpg.programmesForName("DE: 3sat").first().title)
    }

    @Test fun panelProxiesTmdbAndImageHostServesPoster() {
        val meta = TmdbMeta.fetchMovie("900001")!!
        // The metadata arrives parsed: a runtime of 104 minutes and two genres, in order.
        assertEquals(104, meta.runtime)
        assertEquals(listOf("Abenteuer", "Drama"), meta.genres)
        OkHttpClient().newCall(Request.Builder().url(meta.poster!!).build()).execute().use {
            assertEquals(200, it.code)
            // Bytes 1 to 3 of a PNG file's signature read "PNG", so this checks that an image was
            // served.
            assertEquals("PNG", String(it.body!!.bytes(), 1, 3))
        }
    }

    @Test fun encryptedLinesOpenOnlyWithTheSecurityPassword() {
        val mac = "00:1A:79:00:00:02"
        val pair = URL("https://panel.example/api/v1/pair").openConnection() as HttpsURLConnection
        pair.requestMethod = "POST"; pair.doOutput = true
        // Pairing is a form POST with the box's id and pairing password; the JSON answer carries a
        // bearer token.
        pair.outputStream.use { it.write("mac=$mac&password=paar-0002".toByteArray()) }
        val token = JSONObject(pair.inputStream.reader().readText()).getString("token")
        val prov = URL("https://panel.example/api/v1/providers").openConnection() as HttpsURLConnection
        prov.setRequestProperty("Authorization", "Bearer $token")
        val json = JSONObject(prov.inputStream.reader().readText())
        assertTrue(json.getBoolean("encrypted"))
        val line = json.getJSONArray("providers").getJSONObject(0)
        // The key is derived from the security password, using the salt and iteration count that
        // the server sends with the lines.
        val key = SecCrypto.deriveKey("geheim-0002", json.getString("salt"), json.getInt("iterations"))
        // Decryption also takes the box's id. With the right key, the username and server URL come
        // out as plain text.
        assertEquals("gast", SecCrypto.decryptField(key, line.getString("cipher_username"), mac))
        assertEquals(stubs.xtreamUrl, SecCrypto.decryptField(key, line.getString("cipher_server_url"), mac))
        val wrong = SecCrypto.deriveKey("falsch", json.getString("salt"), json.getInt("iterations"))
        // A key from a wrong password gives an empty string rather than an exception.
        assertEquals("", SecCrypto.decryptField(wrong, line.getString("cipher_username"), mac))
    }

    @Test fun keystoreStandInBacksEncryptedSharedPreferences() {
        val key = MasterKey.Builder(ctx).setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build()
        val prefs = EncryptedSharedPreferences.create(ctx, "stubs_test", key,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM)
        // commit writes synchronously, so the raw file can be read straight after.
        prefs.edit().putString("password", "demo123").commit()
        assertEquals("demo123", prefs.getString("password", null))
        // Reading the same file as plain SharedPreferences shows what is actually stored.
        val raw = ctx.getSharedPreferences("stubs_test", Context.MODE_PRIVATE).all.values.joinToString()
        assertTrue("stored encrypted", !raw.contains("demo123"))
    }
}
