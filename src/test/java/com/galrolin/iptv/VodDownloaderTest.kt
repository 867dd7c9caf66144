package com.galrolin.iptv

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.galrolin.iptv.stubs.StubsRule
import java.io.File
import java.net.URL
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Downloads against the Xtream stand-in: resuming a paused one, and one the server refuses. */
@RunWith(RobolectricTestRunner::class)
class VodDownloaderTest {
    @get:Rule val stubs = StubsRule()
    private val ctx = ApplicationProvider.getApplicationContext<Context>()

    private fun settle(id: String): DownloadItem {
        val until = System.currentTimeMillis() + 30_000
        while (System.currentTimeMillis() < until) {
            VodDownloader.items.firstOrNull { it.id == id && it.status != "running" }?.let { return it }
            Thread.sleep(50)
        }
        error("download $id still running")
    }

    @Test
    fun aPausedDownloadResumesWithRangeAfterItsPartFile() {
        val url = "${stubs.xtreamUrl}/movie/demo/demo123/1001.ts"
        val full = URL(url).readBytes()
        VodDownloader.items.clear()
        VodDownloader.items += DownloadItem("movie:1001", "Leuchtturm", url, "movie:1001.ts", full.size.toLong(), 1000, "paused")
        // Marked bytes in the .part: a Range resume keeps them, a fresh download would overwrite them.
        File(VodDownloader.downloadsDir(ctx).apply { mkdirs() }, "movie:1001.ts.part").writeBytes(ByteArray(1000) { 0x55 })
        VodDownloader.resume(ctx, "movie:1001")
        assertEquals("complete", settle("movie:1001").status)
        val got = VodDownloader.localFile(ctx, "movie:1001")!!.readBytes()
        assertArrayEquals(ByteArray(1000) { 0x55 } + full.copyOfRange(1000, full.size), got)
    }

    @Test
    fun aRefusedDownloadEndsAsErrorWithoutAFile() {
        VodDownloader.start(ctx, "movie:9999", "Fehlt", "${stubs.xtreamUrl}/movie/demo/demo123/9999.ts", "ts")
        assertEquals("error", settle("movie:9999").status)
        assertNull(VodDownloader.localFile(ctx, "movie:9999"))
        VodDownloader.delete(ctx, "movie:9999")
    }
}
