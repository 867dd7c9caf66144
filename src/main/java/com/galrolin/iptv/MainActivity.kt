/*
 * Hosts the app's Compose UI and routes between its top-level screens. MainActivity prepares
 * shared singletons in onCreate and then shows AppRoot, which first asks for a profile and then
 * picks the login, spinner, error or home screen from vm.state. PairingScreen starts pairing,
 * unlock or direct login and reports failures in one message line. Home keeps the chosen section
 * and the detail and player targets as local state; a non-null player or PIN target replaces the
 * section view until its callback clears it.
 */
package com.galrolin.iptv

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.lifecycle.ViewModelProvider
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import androidx.compose.runtime.LaunchedEffect

/** Start der App: Profil-Auswahl, dann Anmeldung bzw. Pairing, dann die Startseite. */
class MainActivity : ComponentActivity() {
    /**
     * AndroidViewModelFactory lets the model receive the Application. The model lives in the
     * activity's ViewModelStore.
     */
    private val vm: MainViewModel by viewModels { ViewModelProvider.AndroidViewModelFactory(application) }

    override fun onCreate(savedInstanceState: Bundle?) {
        // These three calls run before setContent, so they have finished before the first
        // composition.
        super.onCreate(savedInstanceState)
        AppCtx.set(this)
        VodDownloader.load(this)
        ProfileStore.ensureDefault(this)
        setContent {
            // A dark Material scheme covers every screen, and the Box paints the app background
            // behind whatever AppRoot shows.
            MaterialTheme(colorScheme = darkColorScheme()) {
                Box(Modifier.fillMaxSize().background(Color(0xFF0B0E14))) { AppRoot(vm) }
            }
        }
    }
}

@Composable
private fun AppRoot(vm: MainViewModel) {
    val ctx = LocalContext.current
    // Starts as null, so the picker shows first. It is remembered, not saved, so a recreated
    // activity asks for a profile again.
    var profile by remember { mutableStateOf<Profile?>(null) }
    if (profile == null) {
        // Runs in this order: the active profile is stored, then the model reloads its profile
        // state and session, and only then does setting profile leave the picker.
        ProfilePickerScreen { chosen ->
            ProfileStore.setActive(ctx, chosen.id)
            vm.reloadProfileState()
            // Gespeicherte Lines lesen und die Line des Profils setzen.
            vm.restoreSession()
            profile = chosen
        }
        // Nothing below composes until a profile is chosen.
        return
    }
    when (val s = vm.state) {
        AppState.NeedsLogin -> PairingScreen(vm)
        // The spinner shows for as long as the model reports Loading.
        AppState.Loading -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
        is AppState.Error -> Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally) {
            Text(s.message, color = Color(0xFFFF6B6B), fontSize = 16.sp)
            Spacer(Modifier.height(16.dp))
            // Retry goes back through the model; the second button returns to the pairing screen.
            Button(onClick = { vm.retry() }) { Text("Erneut versuchen") }
            TextButton(onClick = { vm.requestPairingScreen() }) { Text("Andere Line anmelden", color = Color(0xFF8FA3C8)) }
        }
        // Each load starts Home afresh, as the spinner between does, even when the load ends before a frame shows it.
        is AppState.Ready -> key(System.identityHashCode(s)) { Home(vm, s, onSwitchProfile = { profile = null }) }
    }
}

/** Pairing mit dem Panel (Player-ID und Pairing-Passwort) oder direkte Xtream-Anmeldung. */
@Composable
private fun PairingScreen(vm: MainViewModel) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // Both values are read once and shown so they can be entered on the panel's website.
    val playerId = remember { CredStore.playerId(ctx) }
    val pairingPw = remember { CredStore.pairingPw(ctx) }
    // busy is shared by the pairing and login buttons, so while either runs neither can start
    // again.
    val busy = remember { mutableStateOf(false) }
    val msg = remember { mutableStateOf("") }
    // Unlock has its own flag, so unlocking does not disable the pairing and login buttons.
    val unlockBusy = remember { mutableStateOf(false) }
    var secPw by remember { mutableStateOf("") }
    var url by remember { mutableStateOf("") }
    var user by remember { mutableStateOf("") }
    var pass by remember { mutableStateOf("") }
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(40.dp)) {
        Text("Gerät koppeln", color = Color(0xFFE8EEFC), fontSize = 28.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(8.dp))
        Text("Trage diese Daten auf der Website des Panels ein und prüfe dann:", color = Color(0xFF8FA3C8), fontSize = 14.sp)
        Text("Player-ID: $playerId", color = Color(0xFFFFC94D), fontSize = 20.sp)
        Text("Pairing-Passwort: $pairingPw", color = Color(0xFFFFC94D), fontSize = 20.sp)
        Spacer(Modifier.height(12.dp))
        // Runs pairingPair on the IO dispatcher and hands it busy and msg to report back.
        Button(enabled = !busy.value, onClick = {
            busy.value = true; msg.value = ""
            scope.launch(Dispatchers.IO) { pairingPair(vm, playerId, pairingPw, busy, msg) }
        }) { Text(if (busy.value) "Prüfe …" else "Prüfen") }
        // Shown only while the model reports that the line needs the security password.
        if (vm.unlockNeeded) {
            Spacer(Modifier.height(12.dp))
            Text("Die Line ist verschlüsselt. Sicherheits-Passwort eingeben:", color = Color(0xFF8FA3C8), fontSize = 14.sp)
            Row(verticalAlignment = Alignment.CenterVertically) {
                OutlinedTextField(value = secPw, onValueChange = { secPw = it }, label = { Text("Sicherheits-Passwort") }, singleLine = true,
                    visualTransformation = PasswordVisualTransformation(), modifier = Modifier.width(320.dp))
                Spacer(Modifier.width(12.dp))
                Button(enabled = !unlockBusy.value, onClick = {
                    unlockBusy.value = true; msg.value = ""
                    scope.launch(Dispatchers.IO) { pairingUnlock(vm, secPw, unlockBusy, msg) }
                }) { Text("Entsperren") }
            }
        }
        // One message line serves pairing, unlock and login errors; each button empties it before
        // starting.
        if (msg.value.isNotEmpty()) Text(msg.value, color = Color(0xFFFF6B6B), fontSize = 14.sp, modifier = Modifier.padding(top = 8.dp))
        Spacer(Modifier.height(28.dp))
        Text("Oder direkt anmelden (Xtream)", color = Color(0xFFE8EEFC), fontSize = 20.sp, fontWeight = FontWeight.Bold)
        OutlinedTextField(value = url, onValueChange = { url = it }, label = { Text("Server-URL") }, singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri), modifier = Modifier.width(420.dp))
        OutlinedTextField(value = user, onValueChange = { user = it }, label = { Text("Benutzername") }, singleLine = true, modifier = Modifier.width(420.dp))
        OutlinedTextField(value = pass, onValueChange = { pass = it }, label = { Text("Passwort") }, singleLine = true,
            visualTransformation = PasswordVisualTransformation(), modifier = Modifier.width(420.dp))
        Spacer(Modifier.height(8.dp))
        // The URL and user are trimmed, and the password is passed as typed. The callback clears
        // busy on any result and sets a message only on failure.
        Button(enabled = !busy.value, onClick = {
            busy.value = true; msg.value = ""
            vm.login(url.trim(), user.trim(), pass) { ok, m -> busy.value = false; if (!ok) msg.value = "Anmeldung fehlgeschlagen: $m" }
        }) { Text("Anmelden") }
    }
}

/**
 * The entries are listed in tab order.
 */
private enum class Section(val title: String) {
    LIVE("Live TV"), EPG("Programmübersicht"), MOVIES("Filme"), SERIES("Serien"), DOWNLOADS("Downloads"), SETTINGS("Einstellungen")
}

/** Startseite: Abschnitte oben, darunter der gewaehlte Abschnitt oder ein Player. */
@Composable
private fun Home(vm: MainViewModel, ready: AppState.Ready, onSwitchProfile: () -> Unit) {
    val ctx = LocalContext.current
    // All of this is remembered inside Home, which AppRoot keys on the Ready instance, so a new
    // load resets the section, targets and last ids.
    var section by remember { mutableStateOf(Section.LIVE) }
    var live by remember { mutableStateOf<LiveStream?>(null) }
    var gate by remember { mutableStateOf<LiveStream?>(null) }
    // Holds a playback queue and a start index. A single movie or download becomes a one-item
    // queue starting at 0.
    var vod by remember { mutableStateOf<Pair<List<VodPlayback>, Int>?>(null) }
    var movie by remember { mutableStateOf<VodStream?>(null) }
    var show by remember { mutableStateOf<SeriesStream?>(null) }
    var movieCat by remember { mutableStateOf<String?>(null) }
    var seriesCat by remember { mutableStateOf<String?>(null) }
    // The last opened ids, passed to the grids when they are shown again.
    var lastMovieId by remember { mutableStateOf<String?>(null) }
    var lastSeriesId by remember { mutableStateOf<String?>(null) }
    // Shared back targets: the sections go back to Live, and the movie and series grids can also
    // open Settings.
    val toLive = { section = Section.LIVE }
    val toSettings = { section = Section.SETTINGS }
    // Checked in this order, and each one returns early: a live player, then a VOD player, then
    // the PIN gate. Each player's close callback clears its own target.
    live?.let { LivePlayerScreen(vm, it) { live = null }; return }
    vod?.let { (queue, i) -> VodPlayerScreen(queue, i) { vod = null }; return }
    // Unlocking clears gate and sets live, so the next composition shows the live player; Back
    // only clears gate.
    gate?.let { ch -> BackHandler { gate = null }; PinGate { gate = null; live = ch }; return }
    Column(Modifier.fillMaxSize()) {
        Row(Modifier.padding(horizontal = 24.dp, vertical = 8.dp), horizontalArrangement = Arrangement.spacedBy(4.dp)) {
            Section.values().forEach { s ->
                TextButton(onClick = { section = s; movie = null; show = null }) {
                    Text(s.title, color = if (s == section) Color(0xFFFFC94D) else Color(0xFF8FA3C8), fontSize = 15.sp)
                }
            }
        }
        Box(Modifier.weight(1f)) {
            when (section) {
                // The Live section passes the tapped channel straight into live.
                Section.LIVE -> ChannelGrid(vm, ready.categories, ready.channels) { live = it }
                // The EPG path uses the PIN gate only when parental control is on and the channel
                // is locked; otherwise it opens the player directly.
                Section.EPG -> EpgGrid(vm, ready.channels, onPlay = { ch ->
                    if (ParentalControl.isEnabled(ctx) && ChannelPrefs.isLocked(ctx, ch.streamId)) gate = ch else live = ch
                }, onBack = toLive)
                Section.MOVIES -> {
                    // Loads VOD when the section is entered, and only if the list is still empty.
                    // Keyed on Unit, so it runs again only after the section is left and entered
                    // again.
                    LaunchedEffect(Unit) { if (vm.vodMovies.isEmpty()) vm.loadVod() }
                    val m = movie
                    // The detail view replaces the grid while movie is set; Back and onBack both
                    // return to the grid.
                    if (m != null) { BackHandler { movie = null }; MovieDetail(vm, m, onPlay = { vod = listOf(it) to 0 }, onBack = { movie = null }) }
                    else MovieGrid(vm, vm.vodCategories, vm.vodMovies, movieCat, { movieCat = it }, { lastMovieId = it.streamId; movie = it },
                        lastMovieId, onBack = toLive, onOpenSettings = toSettings)
                }
                Section.SERIES -> {
                    // Same pattern as movies: series are loaded only when the list is still empty.
                    LaunchedEffect(Unit) { if (vm.seriesShows.isEmpty()) vm.loadSeries() }
                    val sh = show
                    // An episode queue and its start index go straight into vod.
                    if (sh != null) { BackHandler { show = null }; SeriesDetail(vm, sh, onPlaySeries = { q, i -> vod = q to i }, onBack = { show = null }) }
                    else SeriesGrid(vm, vm.seriesCategories, vm.seriesShows, seriesCat, { seriesCat = it }, { lastSeriesId = it.seriesId; show = it },
                        lastSeriesId, onBack = toLive, onOpenSettings = toSettings)
                }
                // Downloads play through the same VOD player as a one-item queue.
                Section.DOWNLOADS -> DownloadsScreen(ctx.applicationContext, onPlay = { vod = listOf(it) to 0 }, onBack = toLive)
                Section.SETTINGS -> SettingsScreen(vm, onBack = toLive, onSwitchProfile = onSwitchProfile)
            }
        }
    }
}

// Shared, state-free composable lambdas of the channel menu and its PIN dialog.
internal object ComposableSingletonsMainActivityKt {
    /** Inhalt des Knopfs "Kanal nach oben". */
    val moveUpLabel: @Composable () -> Unit = {
        Text("▲ Nach oben", color = Color(0xFFE8EEFC), fontSize = 14.sp, modifier = Modifier.padding(horizontal = 14.dp, vertical = 8.dp))
    }

    /** Inhalt des Knopfs "Kanal nach unten". */
    val moveDownLabel: @Composable () -> Unit = {
        Text("▼ Nach unten", color = Color(0xFFE8EEFC), fontSize = 14.sp, modifier = Modifier.padding(horizontal = 14.dp, vertical = 8.dp))
    }

    /** Bestaetigen im PIN-Dialog der Kanalsperre. */
    val lockConfirmLabel: @Composable RowScope.() -> Unit = {
        Text("Bestätigen", color = Color(0xFFFFC94D))
    }
}
