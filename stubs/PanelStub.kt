// Stand-in for the three fixed HTTPS hosts, in one HttpsServer on port 443 of the loopback address the hosts file gives them, that dispatches on the
// Host header: the pairing panel https://panel.example/api/v1/ (player/info, pair, providers - plain or
// encrypted as SecCrypto decrypts -, support, tmdb/movie/<id>; also /epg/rytec.xml, the app's default
// own EPG link), the EPG fallback https://epg.pw/xmltv/epg_DE.xml.gz, and the poster host
// https://image.tmdb.org/t/p/<size>/<path>. Answers are computed from the catalogue.
package com.galrolin.iptv.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetSocketAddress
import java.security.KeyStore
import java.security.SecureRandom
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.zip.GZIPOutputStream
import javax.crypto.Cipher
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

/**
 * Serves every request from one TLS listener and routes it by the Host header, so a request with
 * an unlisted or missing host falls through to the panel routes. A client must POST /pair first: a
 * matching, active player gets a random UUID token, kept only in memory together with the mac
 * exactly as sent, and /providers then needs that token as a Bearer token. For a player with a
 * security password, /providers derives a PBKDF2-SHA256 key from a per-player salt that stays
 * fixed for this server's lifetime. It then seals each line field with AES-GCM bound to that mac.
 */
class PanelStub(private val cat: Catalogue, private val xtreamUrl: String, port: Int, keyStore: File, password: String,
                private val supportLog: File?) {
    private val ssl = SSLContext.getInstance("TLS").apply {
        // The first provider's TLS: Conscrypt under Robolectric (where the JDK's SunJSSE cannot start, its
        // EC groups fail on Conscrypt's AlgorithmParameters), the JDK's own elsewhere.
        val ks = KeyStore.getInstance("PKCS12").apply { keyStore.inputStream().use { load(it, password.toCharArray()) } }
        init(KeyManagerFactory.getInstance("SunX509").apply { init(ks, password.toCharArray()) }.keyManagers, null, null)
    }
    private val server = HttpsServer.create(InetSocketAddress(java.net.InetAddress.getByName("panel.example"), port), 50)
    private val tokens = ConcurrentHashMap<String, Pair<Player, String>>()   // token -> (player, mac as sent)
    private val salts = ConcurrentHashMap<String, ByteArray>()
    private val rnd = SecureRandom()
    /** Support messages received, as JSON text. */
    val support = CopyOnWriteArrayList<String>()

    init {
        server.httpsConfigurator = HttpsConfigurator(ssl)
        server.executor = Http.pool("panel-stub")
        server.createContext("/") { ex -> Http.guard(ex) { route(ex) } }
        server.start()
    }

    fun stop() = server.stop(0)

    private fun route(ex: HttpExchange) {
        val path = ex.requestURI.path
        when (ex.requestHeaders.getFirst("Host")?.substringBefore(':')) {
            "epg.pw" ->
                if (path == "/xmltv/epg_DE.xml.gz") Http.send(ex, 200, "application/gzip", gzip(cat.xmltv(epgPw = true)))
                else Http.send(ex, 404, "text/plain", "not found")
            "image.tmdb.org" -> image(ex, path)
            else -> panel(ex, path.removePrefix("/api/v1"), Http.query(ex))
        }
    }

    private fun panel(ex: HttpExchange, p: String, q: Map<String, String>) {
        when {
            p == "/player/info" -> {
                val mac = q["mac"] ?: return Http.json(ex, mapOf("error" to "mac missing"), 400)
                val pl = player(mac)
                Http.json(ex, mapOf("exists" to (pl != null), "active" to (pl?.active == true)))
            }
            p == "/pair" && ex.requestMethod == "POST" -> {
                val f = Http.parse(ex.requestBody.readBytes().decodeToString())
                val pl = player(f["mac"].orEmpty())
                if (pl == null || pl.pairing_password != f["password"]) return Http.json(ex, mapOf("error" to "invalid credentials"), 401)
                if (!pl.active) return Http.json(ex, mapOf("error" to "player disabled"), 403)
                val token = UUID.randomUUID().toString()
                tokens[token] = pl to f["mac"]!!
                Http.json(ex, mapOf("token" to token))
            }
            p == "/providers" -> {
                val (pl, mac) = tokens[ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")?.trim().orEmpty()]
                    ?: return Http.json(ex, mapOf("error" to "unauthorized"), 401)
                val lines = pl.lines.mapNotNull { l -> cat.accounts.firstOrNull { it.username == l.account }?.let { l to it } }.map { (l, a) ->
                    mapOf("label" to l.label, "server_url" to xtreamUrl, "username" to a.username, "password" to a.password,
                        "epg_url" to if (l.no_epg) "" else "$xtreamUrl/xmltv.php?username=${a.username}&password=${a.password}")
                }
                val sec = pl.security_password
                if (sec.isNullOrEmpty()) return Http.json(ex, mapOf("encrypted" to false, "providers" to lines))
                val salt = salts.computeIfAbsent(pl.mac) { ByteArray(16).also(rnd::nextBytes) }; val iterations = pl.iterations ?: 310_000
                val key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
                    .generateSecret(PBEKeySpec(sec.toCharArray(), salt, iterations, 256)).encoded
                Http.json(ex, mapOf("encrypted" to true, "salt" to Base64.getEncoder().encodeToString(salt), "iterations" to iterations,
                    "providers" to lines.map { l ->
                        mapOf("label" to l["label"]) + listOf("server_url", "username", "password", "epg_url")
                            .associate { "cipher_$it" to seal(key, l.getValue(it), mac) }
                    }))
            }
            p == "/support" && ex.requestMethod == "POST" -> {
                val body = ex.requestBody.readBytes().decodeToString()
                val msg = runCatching { com.google.gson.JsonParser.parseString(body).asJsonObject }.getOrNull()
                if (msg?.get("message")?.asString.isNullOrBlank()) return Http.json(ex, mapOf("error" to "message missing"), 400)
                support += body
                supportLog?.let { runCatching { it.parentFile?.mkdirs(); it.appendText(body + "\n") } }
                Http.json(ex, mapOf("ok" to true, "ticket" to support.size))
            }
            p.startsWith("/tmdb/movie/") -> cat.tmdb[p.removePrefix("/tmdb/movie/")]?.let { Http.send(ex, 200, "application/json", it.toString()) }
                ?: Http.json(ex, mapOf("status_message" to "The resource you requested could not be found."), 404)
            p == "/epg/rytec.xml" -> Http.send(ex, 200, "application/xml; charset=utf-8", cat.xmltv(epgPw = false))
            else -> Http.send(ex, 404, "text/plain", "not found")
        }
    }

    private fun player(mac: String) = cat.players.firstOrNull { it.mac.equals(mac.trim(), ignoreCase = true) }

    /** base64( IV(12) | ciphertext | GCM tag(16) ), AAD "galrolin-iptv-sec:<mac>" - what SecCrypto.decryptField reads. */
    private fun seal(key: ByteArray, plain: String, mac: String): String {
        val iv = ByteArray(12).also(rnd::nextBytes)
        val c = Cipher.getInstance("AES/GCM/NoPadding")
        c.init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, iv))
        c.updateAAD("galrolin-iptv-sec:$mac".toByteArray())
        return Base64.getEncoder().encodeToString(iv + c.doFinal(plain.toByteArray()))
    }

    /** /t/p/<size>/<file>: a placeholder PNG for every image path the catalogue names. */
    private fun image(ex: HttpExchange, path: String) {
        val m = Regex("/t/p/(w(\\d+)|original)(/.+)").matchEntire(path)
        // Only paths that the catalogue text names are served, each as a generated one-colour PNG
        // whose width comes from the wN segment, whereas image.tmdb.org returns the stored picture
        // for each existing file.
        if (m == null || !cat.text.contains("\"${m.groupValues[3]}\"") && !cat.text.contains(path)) return Http.send(ex, 404, "text/plain", "not found")
        val w = (m.groupValues[2].toIntOrNull() ?: 500).coerceIn(16, 780)
        val backdrop = cat.tmdb.values.any { it.get("backdrop_path")?.asString == m.groupValues[3] }
        Http.send(ex, 200, "image/png", MediaGen.png(w, if (backdrop) w * 9 / 16 else w * 3 / 2, 0x406080 + (path.hashCode() and 0x3F3F3F)))
    }

    private fun gzip(s: String) = ByteArrayOutputStream().also { o -> GZIPOutputStream(o).use { it.write(s.toByteArray()) } }.toByteArray()
}
