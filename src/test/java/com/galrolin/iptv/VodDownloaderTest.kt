/*
 * Tests of VodDownloader against the Xtream server. VodDownloader.items is shared state that each
 * test clears and seeds before starting or resuming a download. A download writes to the id plus
 * ".ts.part" in downloadsDir and ends as a file that localFile returns. Downloads run
 * asynchronously, so settle idles the looper until the item leaves the "running" status and then
 * returns it.
 */
package com.galrolin.iptv

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.galrolin.iptv.stubs.Stubs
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

/** Downloads against the Xtream stand-in: resuming a paused one, a resume while one runs, and one the server refuses. */
@RunWith(RobolectricTestRunner::class)
class VodDownloaderTest {
    @get:Rule val stubs = StubsRule()
    private val ctx = ApplicationProvider.getApplicationContext<Context>()

    private fun settle(id: String): DownloadItem {
        // Waiting idles the looper for up to 30 s. A status other than "running" ends the wait,
        // whether it is complete or error.
        idleUntil("download $id to end", 30_000L) { VodDownloader.items.any { it.id == id && it.status != "running" } }
        // first throws if the item has vanished from the list.
        return VodDownloader.items.first { it.id == id }
    }

    @Test
    fun aPausedDownloadResumesWithRangeAfterItsPartFile() {
        val url = "${stubs.xtreamUrl}/movie/demo/demo123/1001.ts"
        // The whole file as the server sends it, used as the reference.
        val full = URL(url).readBytes()
        VodDownloader.items.clear()
        // The seeded item is paused, with a progress of 1000 that matches the 1000-byte .part file
        // written next.
        VodDownloader.items += DownloadItem("movie:1001", "Leuchtturm", url, "movie:1001.ts", full.size.toLong(), 1000, "paused")
        // Marked bytes in the .part: a Range resume keeps them, a fresh download would overwrite them.
        File(VodDownloader.downloadsDir(ctx).apply { mkdirs() }, "movie:1001.ts.part").writeBytes(ByteArray(1000) { 0x55 })
        VodDownloader.resume(ctx, "movie:1001")
        assertEquals("complete", settle("movie:1001").status)
        val got = VodDownloader.localFile(ctx, "movie:1001")!!.readBytes()
        // The expected result is the 1000 marked bytes, followed by the server's bytes from offset
        // 1000 onward.
        assertArrayEquals(ByteArray(1000) { 0x55 } + full.copyOfRange(1000, full.size), got)
    }

    @Test
    fun resumeWhileTheDownloadRunsStartsNoSecondOne() {
        val path = "/movie/demo/demo123/1003.ts"
        VodDownloader.items.clear()
        VodDownloader.start(ctx, "movie:1003", "Die Bergwacht", stubs.xtreamUrl + path, "ts")
        // The resume comes straight after the start, while the download is still running.
        VodDownloader.resume(ctx, "movie:1003")
        assertEquals("complete", settle("movie:1003").status)
        // A single request for the path proves the resume started no second download.
        assertEquals(1, Stubs.requests.count { it.startsWith(path) })
        assertArrayEquals(URL(stubs.xtreamUrl + path).readBytes(), VodDownloader.localFile(ctx, "movie:1003")!!.readBytes())
        VodDownloader.delete(ctx, "movie:1003")
    }

    @Test
    fun aRefusedDownloadEndsAsErrorWithoutAFile() {
        // The bytes of an earlier try stay for a later resume.
        val part = File(VodDownloader.downloadsDir(ctx).apply { mkdirs() }, "movie:9999.ts.part").apply { writeBytes(ByteArray(1000)) }
        VodDownloader.start(ctx, "movie:9999", "Fehlt", "${stubs.xtreamUrl}/movie/demo/demo123/9999.ts", "ts")
        // The server has no movie 9999, so the item ends with the "error" status.
        assertEquals("error", settle("movie:9999").status)
        assertNull(VodDownloader.localFile(ctx, "movie:9999"))
        // The .part keeps its 1000 bytes after the failure.
        assertEquals(1000L, part.length())
        VodDownloader.delete(ctx, "movie:9999")
    }
}
