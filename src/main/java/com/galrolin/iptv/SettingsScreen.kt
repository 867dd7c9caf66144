package com.galrolin.iptv

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.io.File
import java.util.Locale
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Farben der Einstellungen: gedimmter Text und Warnungen.
val TxtDim = Color(0xFF8FA3C8)
val Danger = Color(0xFFFF8888)

/** Einstellungen: Liste aller Abschnitte, von MainActivity geöffnet. */
@Composable
fun SettingsScreen(vm: MainViewModel, onBack: () -> Unit, onSwitchProfile: () -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // Box-MAC und Pairing-Passwort aus dem CredStore, einmal gelesen.
    val boxMac = remember { CredStore.playerId(ctx) }
    val boxPairPw = remember { CredStore.pairingPw(ctx) }
    val lineDialogFor = remember { mutableStateOf<Profile?>(null) }
    val reloadingLines = remember { mutableStateOf(false) }
    val panelInfo = remember { mutableStateOf<Pair<Boolean, Boolean>?>(null) }
    val panelChecked = remember { mutableStateOf(false) }
    val bufferSec = remember { mutableStateOf(PlayPrefs.bufferSec(ctx)) }
    val lookback = remember { mutableStateOf(PlayPrefs.lookback(ctx)) }
    // Ein Zähler für alle Größen und Listen: jede Lösch-/Reset-Aktion erhöht ihn.
    val storageTick = remember { mutableStateOf(0) }
    val cacheDir = ctx.externalCacheDir
    val logoDir = ctx.cacheDir
    val dlDir = remember { VodDownloader.downloadsDir(ctx) }
    val recDir = remember { Recorder.recordingsDir(ctx) }
    val recs = remember(storageTick.value) {
        recDir.listFiles()?.filter { it.isFile }?.sortedByDescending { it.lastModified() } ?: emptyList()
    }

    // Panel-Info einmal lesen; der Aufruf blockiert im Netz, daher auf IO.
    LaunchedEffect(boxMac) {
        panelInfo.value = withContext(Dispatchers.IO) { vm.fetchPlayerStatus(boxMac) }
        panelChecked.value = true
    }
    BackHandler(onBack = onBack)

    Column(Modifier.fillMaxSize().background(Color(0xFF0B0E14)).padding(horizontal = 32.dp, vertical = 20.dp)) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text("Einstellungen", color = Color(0xFFE8EEFC), fontSize = 24.sp, fontWeight = FontWeight.Bold,
                modifier = Modifier.weight(1f))
            BtnSmall("← Zurück", onClick = onBack)
        }
        Spacer(Modifier.height(12.dp))
        LazyColumn(Modifier.fillMaxSize()) {
            item { ProfileSectionItem(ctx, vm, scope, onBack, onSwitchProfile, lineDialogFor, reloadingLines, boxMac, boxPairPw) }
            item { SettingsPlayerItem(boxMac, panelInfo, panelChecked, ctx, PlayPrefs.playerName(ctx, boxMac))(this) }
            item { SettingsCacheSection(ctx, bufferSec)(this) }
            item { SettingsEpgItem(vm, ctx)(this) }
            item { key(storageTick.value) { StorageSection(cacheDir, logoDir, dlDir, storageTick)(this) } }
            item { with(RecordingsSectionItem(recs, scope, recDir, ctx, lookback, storageTick)) { invoke() } }
            item { CategorySettingsItem(ctx, storageTick)(this) }
            item { Section("Kindersicherung") { PinSettings() } }
            item { SupportSectionItem(scope, ctx, "")(this) }
        }
    }
}

/** Lines neu vom Panel: erneut koppeln mit gespeicherter Player-ID und Pairing-Passwort, dann schließen. */
suspend fun reloadLinesFromPanel(
    vm: MainViewModel,
    onClose: () -> Unit,
    boxMac: String?,
    boxPairPw: String?,
    reloadingLines: MutableState<Boolean>
) {
    if (boxMac != null && boxPairPw != null) withContext(Dispatchers.IO) { vm.pairAndLoad(boxMac, boxPairPw) }
    reloadingLines.value = false
    onClose()
}

/** Ein Abschnitt der Einstellungen: Überschrift und Inhalt auf einer Karte. */
@Composable
fun Section(title: String, content: @Composable ColumnScope.() -> Unit) {
    Column(
        Modifier.fillMaxWidth().padding(vertical = 8.dp)
            .background(Color(0xFF10141F), RoundedCornerShape(12.dp))
            .padding(horizontal = 18.dp, vertical = 14.dp)
    ) {
        Text(title, color = Color(0xFFFFC94D), fontSize = 17.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(10.dp))
        content()
    }
}

/** Zeile "Bezeichnung ... Wert". */
@Composable
fun InfoRow(label: String, value: String) {
    Row(Modifier.fillMaxWidth().padding(vertical = 3.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(label, color = TxtDim, fontSize = 13.sp, modifier = Modifier.weight(1f))
        Text(value, color = Color(0xFFE8EEFC), fontSize = 13.sp)
    }
}

/** Kleiner fokussierbarer Knopf; selected = gewählt (Akzent), danger = löschende Aktion. */
@Composable
fun BtnSmall(label: String, selected: Boolean = false, danger: Boolean = false, onClick: () -> Unit) {
    val focused = remember { mutableStateOf(false) }
    Surface(
        onClick = onClick,
        modifier = Modifier.onFocusChanged(FocusStateHandler(focused)),
        shape = RoundedCornerShape(8.dp),
        color = if (focused.value) Color(0xFF232C42) else if (selected) Color(0xFF2A2410) else Color(0xFF161B29),
        border = BorderStroke(
            if (focused.value) 2.dp else 1.dp,
            when { focused.value -> Color(0xFFFFC94D); selected -> Color(0xFFFFC94D); danger -> Danger; else -> Color(0xFF232C42) }
        ),
    ) {
        Text(
            (if (selected) "✓ " else "") + label,
            color = when { danger -> Danger; selected -> Color(0xFFFFC94D); else -> Color(0xFFE8EEFC) },
            fontSize = 13.sp,
            modifier = Modifier.padding(horizontal = 14.dp, vertical = 8.dp)
        )
    }
}

/** Schieber für die Puffer-Dauer in Sekunden: 0 = Auto bis max. */
@Composable
fun BufferSlider(value: Int, max: Int, onChange: (Int) -> Unit) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Slider(
            value = value.coerceIn(0, max).toFloat(),
            onValueChange = { onChange(it.roundToInt().coerceIn(0, max)) },
            valueRange = 0f..max.toFloat(),
            steps = (max - 1).coerceAtLeast(0),
            colors = SliderDefaults.colors(thumbColor = Color(0xFFFFC94D), activeTrackColor = Color(0xFFFFC94D)),
            modifier = Modifier.weight(1f)
        )
        Spacer(Modifier.width(12.dp))
        Text(if (value == 0) "Auto" else "$value s", color = Color(0xFFE8EEFC), fontSize = 14.sp)
    }
}

/** Gesamtgröße aller Dateien unter dir in Bytes (0, wenn es fehlt). */
fun dirBytes(dir: File): Long = dir.walkTopDown().filter { it.isFile }.sumOf { it.length() }

/** Bytes als "12,3 MB". */
fun formatMb(bytes: Long): String = String.format(Locale.GERMAN, "%.1f MB", bytes / (1024.0 * 1024.0))

/** Auswahlfeld: zeigt die gewählte Option, ein Klick klappt die Liste auf. options = Beschriftung to Wert. */
@Composable
fun LinienDropdown(label: String, options: List<Pair<String, Any?>>, selected: String, onSelect: (String) -> Unit) {
    val open = remember { mutableStateOf(false) }
    Box {
        BtnSmall("$label: $selected ▾", onClick = { open.value = true })
        DropdownMenu(expanded = open.value, onDismissRequest = { open.value = false },
            modifier = Modifier.background(Color(0xFF10141F))) {
            options.forEach { (name, _) ->
                DropdownMenuItem(
                    text = { Text(name, color = if (name == selected) Color(0xFFFFC94D) else Color(0xFFE8EEFC)) },
                    onClick = { open.value = false; onSelect(name) })
            }
        }
    }
}
