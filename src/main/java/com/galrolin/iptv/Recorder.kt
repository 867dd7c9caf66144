/*
 * Records an HTTP stream into a .ts file under the app's external files directory, one recording
 * at a time. start() picks the target file, remembers it and launches a download coroutine on the
 * IO dispatcher. The job field is the only guard against a second start; stop() cancels that job
 * and clears both fields. download() copies the response body in 64 KiB chunks until the stream
 * ends or the coroutine is cancelled. It deletes the file only on an HTTP error, a missing body,
 * or a failure that left it empty.
 */
package com.galrolin.iptv

import android.content.Context
import android.util.Log
import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Stream → Datei (.ts) aufnehmen. Ein Download-Job gleichzeitig.
 * Ziel: getExternalFilesDir(null)/recordings/ (App-intern, ohne Speicherrechte).
 */
object Recorder {
    private const val TAG = "GalrolinIPTV-Recorder"
    /**
     * Null before any start and after stop(); a finished job stays here but reports inactive, so a
     * new start() is allowed.
     */
    private var job: Job? = null
    private var targetFile: File? = null

    fun isRecording(): Boolean = job?.isActive == true
    fun active(): Boolean = isRecording()

    /** Startet die Aufnahme; ruft NICHT mehrfach auf. Liefert die Ziel-Datei oder null bei Doppelstart. */
    fun start(ctx: Context, url: String, channelName: String, fileName: String): File? {
        if (isRecording()) {
            Log.w(TAG, "Aufnahme läuft bereits — start() ignoriert")
            return null
        }
        val dir = recordingsDir(ctx)
        val file = File(dir, "$fileName.ts")
        targetFile = file
        // A new scope is created for each call and is not tied to any lifecycle, so this job
        // handle is the only way to cancel the download.
        job = CoroutineScope(Dispatchers.IO).launch {
            download(ctx, url, channelName, file)
        }
        return file
    }

    fun stop() {
        val j = job ?: return
        if (j.isActive) {
            Log.i(TAG, "Aufnahme stoppen angefordert")
            j.cancel()
        }
        job = null
        targetFile = null
    }

    fun recordingsDir(ctx: Context): File {
        val dir = File(ctx.getExternalFilesDir(null), "recordings")
        if (!dir.exists()) dir.mkdirs()
        return dir
    }

    // ---- Download ----

    private suspend fun download(ctx: Context, url: String, channelName: String, file: File) {
        // A new client is built for each recording; connecting gives up after 10 seconds.
        val httpClient = OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(0, TimeUnit.MILLISECONDS)   // kein Timeout für lange Streams
            .build()
        val req = Request.Builder()
            .url(url)
            .header("User-Agent", "GalrolinIPTV/1.0")
            .build()

        Log.i(TAG, "Aufnahme start: $channelName -> ${file.name} ($url)")

        withContext(Dispatchers.IO) {
            try {
                httpClient.newCall(req).execute().use { resp ->
                    if (!resp.isSuccessful) {
                        Log.e(TAG, "Stream nicht erreichbar: HTTP ${resp.code}")
                        file.delete()
                        return@withContext
                    }
                    resp.body?.byteStream()?.use { input ->
                        FileOutputStream(file).use { output ->
                            val buf = ByteArray(64 * 1024)
                            var total = 0L
                            // Cancellation is seen only between reads, so a read blocked on a
                            // stalled stream delays stopping until data arrives. On cancel the
                            // loop exits normally, without throwing.
                            while (isActive) {
                                val n = input.read(buf)
                                if (n < 0) break
                                output.write(buf, 0, n)
                                total += n
                            }
                            // Integer division rounds down, so 1,500,000 bytes logs as 1 MB and
                            // anything under 1 MiB logs as 0.
                            Log.i(TAG, "Aufnahme fertig: ${file.name} (${total / 1024 / 1024} MB)")
                        }
                    } ?: run {
                        Log.e(TAG, "Leerer Body")
                        file.delete()
                    }
                }
            } catch (e: kotlinx.coroutines.CancellationException) {
                // Abgebrochene Aufnahme — gespeicherte Teile behalten
                Log.i(TAG, "Aufnahme abgebrochen: ${file.name} (${file.length() / 1024 / 1024} MB)")
                // Rethrowing keeps the coroutine marked as cancelled instead of swallowing the
                // cancellation.
                throw e
            } catch (e: Exception) {
                Log.e(TAG, "Aufnahme-Fehler: ${e.message}")
                // A connection dropped mid-stream keeps the partial file, because it is deleted
                // only when no bytes were written.
                if (file.length() == 0L) file.delete()
            }
        }
    }
}
