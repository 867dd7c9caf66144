/*
 * Keeps a persisted list of video downloads and runs each one as a coroutine on a shared IO scope,
 * writing into a ".part" file that is renamed only once its length checks out. start and resume
 * add or reset a list entry, persist it and launch runDownload, which reports progress through
 * update. pause sets a per-id flag that the read loop checks, and delete cancels the job and
 * removes both files. The observable items list is the shared state, and persist writes the whole
 * list as JSON to shared preferences after each status change. load replaces whatever the list
 * holds with the stored entries.
 */
package com.galrolin.iptv

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.mutableStateListOf
import java.io.File
import java.io.RandomAccessFile
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/**
 * Download mit Resume (HTTP Range). Laeuft in einem App-weiten Scope;
 * Downloads lassen sich pausieren und wiederaufnehmen.
 */
object VodDownloader {

    private const val PREFS = "galrolin_downloads"
    private const val K_ITEMS = "items_json"

    /**
     * SupervisorJob keeps one failing download from cancelling the others, and Dispatchers.IO
     * suits the blocking network and file calls.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Holds one job per id while it runs; runDownload drops its own entry in finally, and start
     * and resume refuse an id that still has one.
     */
    private val jobs = ConcurrentHashMap<String, Job>()
    /**
     * Per-id pause flags, read by the copy loop and by the catch block so that a paused download
     * is not marked as failed.
     */
    private val paused = ConcurrentHashMap<String, Boolean>()

    /**
     * A Compose snapshot list, so changes made through update are seen by the UI.
     */
    val items = mutableStateListOf<DownloadItem>()

    fun downloadsDir(ctx: Context): File =
        (ctx.getExternalFilesDir(null) ?: ctx.filesDir).resolve("downloads")

    fun load(ctx: Context) {
        val raw = prefs(ctx).getString(K_ITEMS, null) ?: return
        // Unparsable JSON returns before clear, leaving the current list untouched.
        val arr = runCatching { JSONArray(raw) }.getOrNull() ?: return
        items.clear()
        for (i in 0 until arr.length()) {
            val o = arr.getJSONObject(i)
            items.add(
                DownloadItem(
                    id = o.getString("id"),
                    title = o.getString("title"),
                    url = o.getString("url"),
                    fileName = o.getString("fileName"),
                    totalBytes = o.optLong("total", 0),
                    downloadedBytes = o.optLong("downloaded", 0),
                    status = o.optString("status", "error"),
                    error = o.optString("error").ifBlank { null }
                )
            )
        }
    }

    private fun prefs(ctx: Context): SharedPreferences =
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    private fun persist(ctx: Context) {
        val arr = JSONArray()
        items.forEach {
            arr.put(
                JSONObject()
                    .put("id", it.id).put("title", it.title).put("url", it.url)
                    .put("fileName", it.fileName).put("total", it.totalBytes)
                    .put("downloaded", it.downloadedBytes).put("status", it.status)
                    .put("error", it.error ?: "")
            )
        }
        // apply commits in memory and writes to disk in the background.
        prefs(ctx).edit().putString(K_ITEMS, arr.toString()).apply()
    }

    // Under the list's lock, as delete's removal, so the index still points at this item.
    private fun update(id: String, transform: (DownloadItem) -> DownloadItem) = synchronized(items) {
        val idx = items.indexOfFirst { it.id == id }
        if (idx >= 0) items[idx] = transform(items[idx])
    }

    fun start(ctx: Context, id: String, title: String, url: String, ext: String) {
        val app = ctx.applicationContext
        // A completed id is never restarted, and an id with a live job is not launched twice.
        if (items.any { it.id == id && it.status == "complete" }) return
        if (jobs.containsKey(id)) return
        // For example id "42" with ext "mp4" gives "42.mp4", and the partial data goes to
        // "42.mp4.part".
        val fileName = "$id.$ext"
        paused[id] = false
        val existing = items.indexOfFirst { it.id == id }
        if (existing >= 0) {
            // An existing entry keeps its stored title, url and file name; only its status and
            // error are reset.
            update(id) { it.copy(status = "running", error = null) }
        } else {
            items.add(DownloadItem(id, title, url, fileName, 0, 0, "running"))
        }
        persist(app)
        jobs[id] = scope.launch { runDownload(app, id) }
    }

    private suspend fun runDownload(ctx: Context, id: String) {
        val dir = downloadsDir(ctx).apply { mkdirs() }
        val item = items.firstOrNull { it.id == id } ?: return
        val part = File(dir, item.fileName + ".part")
        val finalFile = File(dir, item.fileName)
        var raf: RandomAccessFile? = null
        try {
            // The resume offset is the size already on disk: a 1000000 byte part file sends
            // "Range: bytes=1000000-".
            var downloaded = if (part.exists()) part.length() else 0L
            var conn = (URL(item.url).openConnection() as HttpURLConnection).apply {
                connectTimeout = 15000
                readTimeout = 30000
                instanceFollowRedirects = true
                setRequestProperty("Range", "bytes=$downloaded-")
                setRequestProperty("User-Agent", "GalrolinIPTV/0.4 (okhttp)")
            }
            var code = conn.responseCode
            var total: Long? = null
            if (code == HttpURLConnection.HTTP_PARTIAL && downloaded > 0) {
                // From "bytes 1000000-4999999/5000000" this takes 5000000; a "*" after the slash
                // gives null.
                total = conn.getHeaderField("Content-Range")
                    ?.substringAfter("/")?.toLongOrNull()
            }
            // Ohne verwertbares Content-Range die Content-Length als Gesamtgroesse verwenden.
            if (total == null) {
                // contentLength is -1 when the header is absent, which leaves total as null.
                val len = conn.contentLength.toLong()
                total = if (len > 0) len else null
            }
            // Server ignoriert Range (gibt 200 statt 206 zurueck) -> fuer diesen Durchlauf
            // von vorne downloaden (sonst landen zwei Mal abgeschnittene Daten in der Datei).
            if (code == HttpURLConnection.HTTP_OK && downloaded > 0) {
                part.delete()
                downloaded = 0L
                conn = (URL(item.url).openConnection() as HttpURLConnection).apply {
                    connectTimeout = 15000
                    readTimeout = 30000
                }
                code = conn.responseCode
            }
            raf = RandomAccessFile(part, "rw")
            // On 206 the body continues at the current offset; on 200 truncate so no old bytes
            // remain past the new data. An error reply keeps the part file for a later resume.
            if (code == HttpURLConnection.HTTP_PARTIAL) {
                raf.seek(downloaded)
            } else if (code == HttpURLConnection.HTTP_OK) {
                raf.setLength(0L)
            }
            // A total of -1 marks an unknown size in the list.
            update(id) { it.copy(totalBytes = total ?: -1L, downloadedBytes = downloaded) }

            conn.inputStream.use { input ->
                val buf = ByteArray(64 * 1024)
                while (true) {
                    // The flag is checked between reads; returning keeps the part file and saves
                    // the progress so resume can continue from its length.
                    if (paused[id] == true) {
                        persist(ctx)
                        return
                    }
                    val read = input.read(buf)
                    if (read < 0) break
                    raf.write(buf, 0, read)
                    downloaded += read
                    // Progress is published once per chunk of up to 64 KiB.
                    update(id) { it.copy(downloadedBytes = downloaded) }
                }
            }
            // Closed before the part file is measured and renamed; the second close in finally
            // then does nothing.
            raf.close()
            // .part erst umbenennen, wenn vollstaendig.
            val got = part.length()
            if (got <= 0L) {
                // 0 Bytes angekommen -> nicht als vollstaendig werten.
                part.delete()
                update(id) { it.copy(status = "error", downloadedBytes = 0L, error = "Server lieferte keine Daten (0 Bytes)") }
                persist(ctx)
            } else if (total != null && total > 0 && got < total) {
                update(id) { it.copy(status = "error", downloadedBytes = got, error = "Unvollständig: $got von $total Bytes") }
                persist(ctx)
            } else {
                // When the total is unknown, any non-empty part file counts as complete.
                part.renameTo(finalFile)
                update(id) { it.copy(status = "complete", downloadedBytes = finalFile.length(), error = null) }
                persist(ctx)
            }
        } catch (e: Exception) {
            // A failure caused by pause or cancellation is not recorded as an error.
            if (paused[id] != true && jobs[id]?.isCancelled != true) {
                update(id) { it.copy(status = "error", error = e.message) }
                persist(ctx)
            }
        } finally {
            raf?.close()
            // Dropping the entry lets start or resume launch this id again.
            jobs.remove(id)
        }
    }

    fun pause(id: String) {
        // The flag is set before cancel so the loop and the catch block both see the pause.
        paused[id] = true
        update(id) { it.copy(status = "paused") }
        // The job stops at its next read and then drops its own entry, so resume waits for that.
        jobs[id]?.cancel()
    }

    fun resume(ctx: Context, id: String) {
        val app = ctx.applicationContext
        val item = items.firstOrNull { it.id == id } ?: return
        // Nothing happens for a completed download or one whose job has not yet removed itself.
        if (item.status == "complete" || jobs.containsKey(id)) return
        paused[id] = false
        update(id) { it.copy(status = "running", error = null) }
        persist(app)
        jobs[id] = scope.launch { runDownload(app, id) }
    }

    fun delete(ctx: Context, id: String) {
        // cancel does not wait for the job, so the entry is removed here rather than left for the
        // job's finally.
        jobs[id]?.cancel(); jobs.remove(id); paused.remove(id)
        // Taken before removal because the file name is needed to delete the files afterwards.
        val item = items.firstOrNull { it.id == id }
        synchronized(items) { items.removeAll { it.id == id } }
        persist(ctx)
        item?.let {
            val d = downloadsDir(ctx)
            File(d, it.fileName).delete()
            File(d, it.fileName + ".part").delete()
        }
    }

    /** Lokale Datei fuer einen Download (nur wenn vollstaendig). */
    fun localFile(ctx: Context, id: String): File? {
        val item = items.firstOrNull { it.id == id } ?: return null
        // Only a finished entry counts, and its file must still exist on disk.
        if (item.status != "complete") return null
        val f = File(downloadsDir(ctx), item.fileName)
        return if (f.exists()) f else null
    }
}
