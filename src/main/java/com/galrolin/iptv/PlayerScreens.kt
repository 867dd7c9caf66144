package com.galrolin.iptv

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.view.TextureView
import android.view.WindowManager
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.media3.exoplayer.ExoPlayer
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.delay

private fun Context.activity(): Activity? = when (this) {
    is Activity -> this
    is ContextWrapper -> baseContext.activity()
    else -> null
}

/** Blendet Status- und Navigationsleiste waehrend der Wiedergabe aus bzw. wieder ein. */
internal fun setSystemBarsHidden(ctx: Context, hidden: Boolean) {
    val window = ctx.activity()?.window ?: return
    val ctl = WindowCompat.getInsetsController(window, window.decorView)
    if (hidden) ctl.hide(WindowInsetsCompat.Type.systemBars()) else ctl.show(WindowInsetsCompat.Type.systemBars())
}

/** Haelt den Bildschirm waehrend der Wiedergabe wach. */
internal fun keepScreenOn(ctx: Context, on: Boolean) {
    val window = ctx.activity()?.window ?: return
    if (on) window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) else window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
}

/** Springt um deltaMs (nicht vor 0) und zeigt die neue Position kurz an. */
internal fun seekVod(player: ExoPlayer?, osdMsg: MutableState<String>, showOsd: MutableState<Boolean>, deltaMs: Long) {
    if (player == null) return
    val target = (player.currentPosition + deltaMs).coerceAtLeast(0L)
    player.seekTo(target)
    val s = target / 1000
    osdMsg.value = (if (deltaMs < 0) "⏪ " else "⏩ ") + "%d:%02d:%02d".format(s / 3600, (s / 60) % 60, s % 60)
    showOsd.value = true
}

/** Gemeinsamer Rahmen beider Player: Bild (TextureView), Lebenszyklus, Leisten aus, Bildschirm an, Freigabe beim Verlassen. */
@Composable
private fun PlayerSurface(rp: RobustLivePlayer, textureView: MutableState<TextureView?>) {
    val ctx = LocalContext.current
    val holder = remember { mutableStateOf<RobustLivePlayer?>(rp) }
    DisposableEffect(rp) { AppPlayerDisposable(holder) }
    val owner = LocalLifecycleOwner.current
    DisposableEffect(owner, rp) {
        val observer = LifecycleEventObserver { _, e ->
            if (e == Lifecycle.Event.ON_PAUSE) rp.player.pause()
            if (e == Lifecycle.Event.ON_RESUME && !rp.released) rp.player.play()
        }
        owner.lifecycle.addObserver(observer)
        AppObserverDisposable(owner, observer)
    }
    DisposableEffect(Unit) {
        setSystemBarsHidden(ctx, true)
        keepScreenOn(ctx, true)
        SystemBarsDisposable(ctx)
    }
    DisposableEffect(textureView.value) { TextureViewDisposable(textureView, rp.player) }
    AndroidView(factory = { c -> TextureView(c).also { rp.player.setVideoTextureView(it); textureView.value = it } }, modifier = Modifier.fillMaxSize())
}

/** Live-Wiedergabe eines Kanals, mit Aufnahme-Knopf. */
@Composable
fun LivePlayerScreen(vm: MainViewModel, channel: LiveStream, onBack: () -> Unit) {
    val ctx = LocalContext.current
    val rp = remember(channel.streamId) { RobustLivePlayer(ctx) }
    val textureView = remember { mutableStateOf<TextureView?>(null) }
    var status by remember { mutableStateOf("") }
    var recording by remember { mutableStateOf(Recorder.isRecording()) }
    LaunchedEffect(rp) {
        val url = vm.streamUrlFor(channel)
        if (url == null) status = "Keine Line angemeldet" else {
            rp.playChannel(url, channel.streamId, onDead = { status = "Kanal antwortet nicht" })
            vm.markWatched(channel.streamId)
        }
    }
    BackHandler(onBack = onBack)
    Box(Modifier.fillMaxSize().background(Color.Black)) {
        PlayerSurface(rp, textureView)
        Row(Modifier.align(Alignment.BottomStart).fillMaxWidth().background(Color(0xCC0B0E14)).padding(16.dp),
            verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(16.dp)) {
            Text(channel.name, color = Color(0xFFE8EEFC), fontSize = 18.sp, modifier = Modifier.weight(1f))
            if (status.isNotEmpty()) Text(status, color = Color(0xFFFF6B6B), fontSize = 14.sp)
            Button(onClick = {
                if (recording) { Recorder.stop(); recording = false; status = "Aufnahme gespeichert" }
                else {
                    val url = vm.tsUrlFor(channel)
                    val name = channel.name.replace(Regex("[^A-Za-z0-9]+"), "_") + "_" + SimpleDateFormat("yyyyMMdd_HHmmss", Locale.GERMANY).format(Date())
                    val file = url?.let { Recorder.start(ctx, it, channel.name, name) }
                    recording = file != null
                    status = if (file != null) "Aufnahme läuft" else "Aufnahme nicht möglich"
                }
            }) { Text(if (recording) "⏹ Aufnahme stoppen" else "⏺ Aufnehmen") }
            TextButton(onClick = onBack) { Text("← Zurück", color = Color(0xFF8FA3C8)) }
        }
    }
}

/** Film- oder Episoden-Wiedergabe; bei einer Warteschlange folgt am Ende oder beim Abspann die naechste Folge. */
@Composable
fun VodPlayerScreen(queue: List<VodPlayback>, startIndex: Int, onBack: () -> Unit) {
    val ctx = LocalContext.current
    var index by remember { mutableStateOf(startIndex.coerceIn(0, queue.size - 1)) }
    val item = queue[index]
    val hasNext = index < queue.size - 1
    val rp = remember { RobustLivePlayer(ctx) }
    val textureView = remember { mutableStateOf<TextureView?>(null) }
    var nextPending by remember { mutableStateOf(false) }
    val osdMsg = remember { mutableStateOf("") }
    val showOsd = remember { mutableStateOf(false) }
    val focus = remember { FocusRequester() }
    fun savePosition() {
        val p = rp.player
        if (!rp.released && p.currentPosition > 0) ResumeStore.save(ctx, item.key, p.currentPosition, p.duration)
    }
    LaunchedEffect(index) {
        nextPending = false
        // Ohne Startposition (und ohne "von vorn") setzt der Player an der gespeicherten Position fort.
        val start = if (item.fromStart) 0L else item.startPosMs.takeIf { it > 0 } ?: ResumeStore.position(ctx, item.key)
        rp.playChannel(item.url, "vod:${item.key}", startPosMs = start,
            onVodEnded = { ResumeStore.clear(ctx, item.key); if (hasNext) nextPending = true else onBack() })
        while (true) { delay(5_000L); savePosition() }
    }
    LaunchedEffect(index, textureView.value) {
        val tv = textureView.value
        if (tv != null && hasNext) CreditsWatcher(tv, rp.player) { nextPending = true }.run()
    }
    DisposableEffect(index) { onDispose { savePosition() } }
    LaunchedEffect(showOsd.value) { if (showOsd.value) { delay(2_000L); showOsd.value = false } }
    LaunchedEffect(Unit) { runCatching { focus.requestFocus() } }
    BackHandler { if (nextPending) nextPending = false else onBack() }
    Box(
        Modifier.fillMaxSize().background(Color.Black).focusRequester(focus)
            .onPreviewKeyEvent(VodKeyHandler(nextPending, { nextPending = false }, onBack, { index++ }, rp.player, osdMsg, showOsd))
            .focusable()
    ) {
        PlayerSurface(rp, textureView)
        if (showOsd.value) Text(osdMsg.value, color = Color(0xFFE8EEFC), fontSize = 22.sp, modifier = Modifier.align(Alignment.TopEnd).padding(24.dp))
        if (nextPending && hasNext) {
            Column(Modifier.align(Alignment.BottomEnd).padding(32.dp).background(Color(0xEE141A2A)).padding(20.dp)) {
                Text("Nächste Folge: ${queue[index + 1].title}", color = Color(0xFFE8EEFC), fontSize = 16.sp)
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    Button(onClick = { index++ }) { Text("▶ Jetzt abspielen") }
                    TextButton(onClick = { nextPending = false }) { Text("Abbrechen", color = Color(0xFF8FA3C8)) }
                }
            }
        } else {
            Text(item.title, color = Color(0xFF8FA3C8), fontSize = 14.sp, modifier = Modifier.align(Alignment.TopStart).padding(24.dp))
        }
    }
}
