/*
 * Builds the "Mein Player" settings card: the box MAC, a panel status line, two switches and the
 * player name with an edit dialog. invoke only wraps Content in Section and passes the constructor
 * values through unchanged. The caller owns panelInfo and panelChecked. While panelChecked is
 * false the card shows a loading note. Once it is true, a null panelInfo means the panel could not
 * be reached. Each switch toggle and each keystroke in the name dialog goes straight to PlayPrefs,
 * so nothing waits for a confirm.
 */
package com.galrolin.iptv

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Button
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Section("Mein Player") mit Spielername, Panel-Info und PC-Optionen.
class SettingsPlayerItem(
    private val boxMac: String,
    private val panelInfo: androidx.compose.runtime.MutableState<Pair<Boolean, Boolean>?>,
    private val panelChecked: androidx.compose.runtime.MutableState<Boolean>,
    private val ctx: Context,
    private val playName: String,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        Section("Mein Player") {
            Content(boxMac, panelInfo, panelChecked, ctx, playName)
        }
    }

    @Composable
    private fun Content(boxMac: String, panelInfo: androidx.compose.runtime.MutableState<Pair<Boolean, Boolean>?>, panelChecked: androidx.compose.runtime.MutableState<Boolean>, ctx: Context, playName: String) {
                Text("Ersatz für den alten MAG-Player LE: eigener Spielername (in Xtream-Panels sichtbar) und Blockieren von \"Verbindungen melden\" an den PC-Player. Wirkt nur auf Xtream-Konten; gespeichert pro MAC.", fontSize = 12.sp, color = TxtDim)
                Spacer(Modifier.height(8.dp))
                InfoRow("Box-MAC (für deinen Anbieter)", boxMac)
                // The panel status appears only when the build flavor is not "core" and the device
                // runs API 21 or newer. Otherwise the card goes straight from the MAC row to the
                // switches.
                val canReadPanel = BuildConfig.FLAVOR != "core" && android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP
                if (canReadPanel) {
                    Spacer(Modifier.height(8.dp))
                    val panel = panelInfo.value
                    // panel.first picks the wording for the Xtream API and panel.second the
                    // wording for sending to the PC player. The unreachable case is drawn in
                    // Danger instead of TxtDim.
                    if (panelChecked.value) {
                        Text(
                            if (panel == null) "Panel-Info: nicht erreichbar (einmal App neu starten)."
                            else "Panel-Info: Xtream-API ${if (panel.first) "freigeschaltet" else "gesperrt (Anbieter)"} · Senden an Player (PC) ${if (panel.second) "freigeschaltet" else "gesperrt (Anbieter)"}.",
                            fontSize = 12.sp, color = if (panel == null){ Danger } else{ TxtDim }
                        )
                    } else {
                        Text("Panel-Info wird gelesen …", fontSize = 12.sp, color = TxtDim)
                    }
                }
                Spacer(Modifier.height(10.dp))
                // PC-Live-Kanäle ein- oder ausblenden.
                var showPc by remember { mutableStateOf(PlayPrefs.showPcLive(ctx)) }
                Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    Column(modifier = Modifier.weight(1f)) {
                        Text("PC-Live-Kanäle anzeigen", fontSize = 14.sp, color = Color.White)
                        Text("Kanäle und Serien vom eigenen PC-Player unter \"vom PC\" — aus für eine unveränderte Filmliste.", fontSize = 12.sp, color = TxtDim)
                    }
                    Switch(checked = showPc, onCheckedChange = { showPc = it; PlayPrefs.setShowPcLive(ctx, it) })
                }
                Spacer(Modifier.height(12.dp))
                // Der empfangene Kanal öffnet sich nach dem Senden im Kanal-Menü — an/aus.
                Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    // This works like showPc: the stored value is loaded once and saved again on
                    // every toggle, so the switch and the preference stay in step.
                    var sheetOn by remember { mutableStateOf(PlayPrefs.panelAutoSheet(ctx)) }
                    Column(modifier = Modifier.weight(1f)) {
                        Text("Nach Empfangen im Kanal-Menü starten", fontSize = 14.sp, color = Color.White)
                        Text("Der gesendete Kanal öffnet sich direkt mit der Kanalliste davor (wie an der alten MAG-Box).", fontSize = 12.sp, color = TxtDim)
                    }
                    Switch(checked = sheetOn, onCheckedChange = { sheetOn = it; PlayPrefs.setPanelAutoSheet(ctx, it) })
                }
                Spacer(Modifier.height(12.dp))
                Text("Spielername (Panel-Sicht)", fontSize = 14.sp, color = Color.White)
                // Das Feld zeigt nur an; ein Klick öffnet einen Einzel-Zeilen-Dialog.
                var nameDialog by remember { mutableStateOf(false) }
                // The draft is reset to playName each time the dialog opens, whether from the text
                // row or from the button.
                var nameDraft by remember { mutableStateOf(playName) }
                val namePlaceh = "leer = Standard "
                // When playName is empty, the dim placeholder is shown instead. maxLines = 1 keeps
                // a long name on a single row. Tapping anywhere in the padded row opens the
                // dialog.
                androidx.compose.material3.Text(
                    text = playName.ifEmpty {namePlaceh},
                    color = if (playName.isEmpty()) TxtDim else Color.White,
                    fontSize = 15.sp,
                    maxLines = 1,
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable {nameDraft = playName; nameDialog = true}
                        .padding(horizontal = 14.dp, vertical = 12.dp)
                )
                Spacer(Modifier.height(6.dp))
                // This does the same as tapping the name text above it, for users who don't notice
                // that the text is clickable.
                Button(onClick = {nameDraft = playName; nameDialog = true}) {androidx.compose.material3.Text("✎ Spielernamen ändern …")}
                if (nameDialog) {
                    androidx.compose.material3.AlertDialog(
                        onDismissRequest = {nameDialog = false},
                        title = {androidx.compose.material3.Text("Spielername")},
                        text = {
                            androidx.compose.foundation.layout.Column {
                                androidx.compose.material3.Text("leer = Standard", fontSize = 12.sp, color = TxtDim)
                                Spacer(Modifier.height(6.dp))
                                // Every keystroke is saved under boxMac at once, so both "Fertig"
                                // and dismissing only close the dialog and neither discards the
                                // edit. An empty field is stored as empty, which the hint text
                                // calls the default. playName itself comes from the caller, so the
                                // text row shows the new name only after the caller supplies it
                                // again.
                                androidx.compose.material3.OutlinedTextField(
                                    value = nameDraft,
                                    onValueChange = {nameDraft = it; PlayPrefs.setPlayerName(ctx, boxMac, it)},
                                    placeholder = {androidx.compose.material3.Text(namePlaceh)},
                                    singleLine = true,
                                    modifier = Modifier.fillMaxWidth()
                                )}
                        },
                        confirmButton = {
                            androidx.compose.material3.TextButton(onClick = {nameDialog = false}) {
                                androidx.compose.material3.Text("Fertig")}}
                    )}}
}
