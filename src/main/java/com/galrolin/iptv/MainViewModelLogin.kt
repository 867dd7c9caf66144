/*
 * Logs in to a panel and, if the panel accepts, makes it the only active provider. The function
 * builds a throwaway Retrofit client to authenticate within 12 seconds, then checks that the panel
 * echoed the same username and, when a status is present, that it is active or trial. Only then
 * does it build a second client with connect and read timeouts, store the credentials, set api,
 * creds, allProviders and apis, and load content. Every outcome ends in exactly one onResult call
 * on the main thread.
 */
package com.galrolin.iptv

import android.app.Application
import android.util.Log
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.withTimeout
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/** Panel-Login mit Timeout, Status-Pruefung und Fehlerausgabe. */
internal suspend fun MainViewModel.login(url: String, user: String, pass: String, onResult: (Boolean, String?) -> Unit) {
    try {
        val base = url.trim().trimEnd('/')
        Log.d("GalrolinIPTV", "baue Retrofit für $base")
        val authApi = Retrofit.Builder().baseUrl("$base/").addConverterFactory(GsonConverterFactory.create()).build().create(XtreamApi::class.java)
        // On expiry withTimeout throws a TimeoutCancellationException, which the Exception handler
        // below reports as a connection failure.
        val auth = withTimeout(12_000) { authApi.authenticate(username = user, password = pass) }
        Log.d("GalrolinIPTV", "auth ok: status=${auth.userInfo.status} user=${auth.userInfo.username}")
        if (auth.userInfo.username != user) { withContextMain { onResult(false, "Panel antwortete, aber Login fehlgeschlagen") }; return }
        val st = auth.userInfo.status
        // A null status is accepted, and the comparison ignores case, so "Active" passes while
        // "Expired" is rejected with the raw status in the message.
        if (st != null && st.lowercase() !in listOf("active", "trial")) { withContextMain { onResult(false, "Abo-Status: $st") }; return }
        val client = OkHttpClient.Builder().connectTimeout(10, TimeUnit.SECONDS).readTimeout(20, TimeUnit.SECONDS).build()
        val api = Retrofit.Builder().baseUrl("$base/").client(client).addConverterFactory(GsonConverterFactory.create()).build().create(XtreamApi::class.java)
        this.api = api
        CredStore.saveAll(getApplication<Application>(), listOf(CredStore.Creds(base, user, pass)))
        creds = CredStore.Creds(base, user, pass)
        allProviders = listOf(creds!!)
        apis = listOf(api)
        // onResult(true) is sent only after loadContent returns, so the caller learns of success
        // once content loading has run.
        loadContent()
        withContextMain { onResult(true, null) }
    } catch (e: Exception) { Log.e("GalrolinIPTV", "login fehlgeschlagen", e); withContextMain { onResult(false, "Keine Verbindung: ${e.message}") } }
}
