// Entry point of the stand-ins (replaces starting the real servers): Stubs.start(dataFile) runs the
// Xtream stand-in (XtreamStub, HTTP, ephemeral port) and the HTTPS stand-in for panel.example, epg.pw and
// image.tmdb.org (PanelStub, port 443 on their loopback address) from one catalogue; Stubs.stop() ends them. StubsRule does
// both around a JUnit test and installs the Android Keystore stand-in (FakeAndroidKeyStore) first.
// Also the shared HTTP helpers (Range, JSON, forms) of both servers.
package com.galrolin.iptv.stubs

import com.google.gson.GsonBuilder
import com.sun.net.httpserver.HttpExchange
import java.io.BufferedOutputStream
import java.io.File
import java.io.IOException
import java.io.OutputStream
import java.net.URLDecoder
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import org.junit.rules.ExternalResource

object Stubs {
    /** The data file: system property stubs.data, else stubs/catalogue.json below the working directory. */
    @JvmStatic val defaultData: File get() = File(System.getProperty("stubs.data") ?: "stubs/catalogue.json")
    /** TLS material made by stubs/make-certs.sh: stubs.dir, else the trust store's folder, else target/stubs. */
    private val certDir: File get() = File(System.getProperty("stubs.dir")
        ?: System.getProperty("javax.net.ssl.trustStore")?.let { File(it).absoluteFile.parent } ?: "target/stubs")

    private var xtream: XtreamStub? = null
    private var panel: PanelStub? = null
    @JvmStatic var catalogue: Catalogue? = null; private set
    /** Base URL of the running Xtream stand-in, e.g. http://127.0.0.1:40123 (null when stopped). */
    @JvmStatic val xtreamUrl: String? get() = xtream?.baseUrl
    /** The paths (and Range headers) the stand-ins were asked for since start. */
    @JvmStatic val requests: List<String> get() = Http.requests

    /** Support messages the panel stand-in received since start (JSON text each). */
    @JvmStatic val supportMessages: List<String> get() = panel?.support?.toList().orEmpty()

    /** Starts both servers from [dataFile] (stopping earlier ones) and returns the Xtream base URL. */
    @JvmStatic @JvmOverloads @Synchronized
    fun start(dataFile: File = defaultData, xtreamPort: Int = Integer.getInteger("stubs.xtreamPort", 0),
              httpsPort: Int = Integer.getInteger("stubs.httpsPort", 443)): String {
        stop()
        Http.requests.clear()
        val cat = Catalogue.load(dataFile)
        val x = XtreamStub(cat, xtreamPort)
        // Port 443 may still be held by another test JVM's stand-in for a moment: wait up to 30 s for it.
        val until = System.nanoTime() + 30_000_000_000L
        while (panel == null) try {
            panel = PanelStub(cat, x.baseUrl, httpsPort, File(certDir, "server.p12"),
                System.getProperty("stubs.keyPassword", "changeit"), File(certDir, "support.log"))
        } catch (e: Exception) {
            if (e !is java.net.BindException || System.nanoTime() > until) { x.stop(); throw e }
            Thread.sleep(200)
        }
        xtream = x; catalogue = cat
        return x.baseUrl
    }

    @JvmStatic @Synchronized
    fun stop() {
        xtream?.stop(); panel?.stop()
        xtream = null; panel = null; catalogue = null
        Http.pools.forEach { it.shutdownNow() }; Http.pools.clear()
    }

    /** Runs the stand-ins until the process ends: arguments [data file]. */
    @JvmStatic fun main(args: Array<String>) {
        val url = start(args.firstOrNull()?.let(::File) ?: defaultData)
        Runtime.getRuntime().addShutdownHook(Thread { stop() })
        println("Xtream stand-in: $url  (panel.example, epg.pw, image.tmdb.org on https port 443)")
        Thread.currentThread().join()
    }
}

/** JUnit rule: installs the keystore stand-in, starts the stand-ins before the test and stops them after. */
class StubsRule @JvmOverloads constructor(private val dataFile: File = Stubs.defaultData) : ExternalResource() {
    lateinit var xtreamUrl: String; private set
    val catalogue: Catalogue get() = Stubs.catalogue!!
    override fun before() { FakeAndroidKeyStore.install(); xtreamUrl = Stubs.start(dataFile) }
    override fun after() = Stubs.stop()
}

internal object Http {
    private val gson = GsonBuilder().disableHtmlEscaping().create()
    val pools = java.util.concurrent.CopyOnWriteArrayList<ExecutorService>()

    fun pool(name: String): ExecutorService =
        Executors.newCachedThreadPool { r -> Thread(r, name).apply { isDaemon = true
            setUncaughtExceptionHandler { _, e -> System.err.println("$name: $e"); e.printStackTrace() } } }.also { pools += it }

    /** Every request's path (and Range header) since start, for tests that check what the app fetched. */
    val requests = java.util.concurrent.CopyOnWriteArrayList<String>()

    fun guard(ex: HttpExchange, block: () -> Unit) {
        requests += ex.requestURI.path + (ex.requestHeaders.getFirst("Range")?.let { " $it" } ?: "")
        try { block() } catch (_: IOException) { // the client went away
        } catch (e: Exception) { runCatching { send(ex, 500, "text/plain", e.toString()) } } finally { ex.close() }
    }

    fun query(ex: HttpExchange) = parse(ex.requestURI.rawQuery.orEmpty())
    fun parse(form: String): Map<String, String> = form.split('&').filter { it.isNotEmpty() }.associate {
        URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8")
    }

    fun json(ex: HttpExchange, body: Any, code: Int = 200) = send(ex, code, "application/json; charset=utf-8", gson.toJson(body))
    fun send(ex: HttpExchange, code: Int, type: String, body: String) = send(ex, code, type, body.toByteArray())
    fun send(ex: HttpExchange, code: Int, type: String, body: ByteArray) {
        ex.responseHeaders.set("Content-Type", type)
        val head = ex.requestMethod == "HEAD"
        ex.sendResponseHeaders(code, if (head || body.isEmpty()) -1 else body.size.toLong())
        if (!head) ex.responseBody.use { it.write(body) }
    }

    /** A body of [total] bytes written by [write](out, from, to); honours "Range: bytes=a-b", "a-" and "-n" with 206. */
    fun ranged(ex: HttpExchange, type: String, total: Long, write: (OutputStream, Long, Long) -> Unit) {
        val h = ex.responseHeaders
        h.set("Content-Type", type); h.set("Accept-Ranges", "bytes")
        var from = 0L; var to = total - 1; var code = 200
        val r = ex.requestHeaders.getFirst("Range")?.trim()
        if (r != null && r.startsWith("bytes=") && !r.contains(',')) {
            val a = r.substring(6).substringBefore('-').trim(); val b = r.substringAfter('-').trim()
            if (a.isEmpty()) from = maxOf(0, total - (b.toLongOrNull() ?: 0))
            else { from = a.toLongOrNull() ?: 0; b.toLongOrNull()?.let { to = minOf(it, total - 1) } }
            if (from >= total || from > to) { h.set("Content-Range", "bytes */$total"); ex.sendResponseHeaders(416, -1); return }
            code = 206; h.set("Content-Range", "bytes $from-$to/$total")
        }
        if (ex.requestMethod == "HEAD") { h.set("Content-Length", (to - from + 1).toString()); ex.sendResponseHeaders(code, -1); return }
        ex.sendResponseHeaders(code, to - from + 1)
        BufferedOutputStream(ex.responseBody, 64 * 1024).use { write(it, from, to) }
    }
}
