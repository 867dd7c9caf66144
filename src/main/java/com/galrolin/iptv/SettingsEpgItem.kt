package com.galrolin.iptv

import android.content.Context
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// EPG-Auswahl-Karte mit Dialog für die eigene EPG-Adresse.
class SettingsEpgItem(private val vm: MainViewModel, private val ctx: Context) {
    /**
     * Draws the EPG section. The source switches, the address line and the dialog share the
     * remembered state below.
     */
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
            Section("EPG") {
                // Read from EpgPrefs only once, on first composition. After that, each toggle
                // edits this local copy and saves it through vm.setzeEpgAuswahl.
                var sel by remember { mutableStateOf(EpgPrefs.lesen(ctx)) }
                // Holds the dialog's text field on every keystroke, so it can contain text that
                // was never confirmed with "Übernehmen".
                var customUrl by remember { mutableStateOf(EpgPrefs.eigeneUrlLesen(ctx)) }
                var showUrlDialog by remember { mutableStateOf(false) }
                Text("Programmdaten für \"Jetzt/Danach\" und Aufnahmen. Antippen schaltet eine Quelle ein oder aus; abgeschaltete Quellen werden nicht geladen.", fontSize = 12.sp, color = TxtDim)
                Spacer(Modifier.height(8.dp))
                // Each switch flips one flag on a copy of sel and saves it at once. The whole
                // selection is passed along; the stored address stays as it is.
                BtnSmall("Anbieter (deine Line)", sel.anbieter, onClick = { sel = sel.copy(anbieter = !sel.anbieter); vm.setzeEpgAuswahl(sel) })
                Spacer(Modifier.height(6.dp))
                BtnSmall("Eigener Link (Panel / Rytec)", sel.eigenerLink, onClick = { sel = sel.copy(eigenerLink = !sel.eigenerLink); vm.setzeEpgAuswahl(sel) })
                Spacer(Modifier.height(6.dp))
                BtnSmall("epg.pw (frei)", sel.epgpw, onClick = { sel = sel.copy(epgpw = !sel.epgpw); vm.setzeEpgAuswahl(sel) })
                Spacer(Modifier.height(12.dp))
                Text("Eigene EPG-Adresse (XMLTV, .xml oder .xml.gz) — hat Vorrang vor dem Panel-Link:", fontSize = 12.sp, color = TxtDim)
                Spacer(Modifier.height(6.dp))
                // Zeigt die eingetragene Adresse; leer = Schalter nicht aktiv.
                BtnSmall(if (customUrl.isBlank()) "Eigene Adresse eintragen …" else "Eigene Adresse: $customUrl",
                    customUrl.isNotBlank(), onClick = { showUrlDialog = true })
                Spacer(Modifier.height(10.dp))
                // Lädt die EPG neu, solange kein Ladevorgang läuft.
                BtnSmall(if (vm.epgBusy.value) "lädt …" else "🔄 EPG jetzt aktualisieren",
                    onClick = { if (!vm.epgBusy.value) vm.loadXmltvEpg(true) })
                // EPG-Fortschritt sichtbar.
                if (vm.epgStatus.value.isNotBlank()) {
                    Spacer(Modifier.height(8.dp))
                    Text(vm.epgStatus.value, fontSize = 11.sp, color = Color(0xFF6B7A99))
                }
                // Ein-Feld-Formular für die eigene Adresse, öffnet per Tippen.
                if (showUrlDialog) {
                    // Closing by tapping outside hides the dialog and drops the typed text, so
                    // customUrl shows the stored address again.
                    AlertDialog(
                        onDismissRequest = { showUrlDialog = false; customUrl = EpgPrefs.eigeneUrlLesen(ctx) },
                        title = { Text("Eigene EPG-Adresse") },
                        text = {
                            androidx.compose.foundation.layout.Column {
                                Text("Aktuell: " + if (customUrl.isBlank()) "noch nichts eingetragen" else customUrl,
                                    fontSize = 12.sp, color = TxtDim)
                                Spacer(Modifier.height(6.dp))
                                OutlinedTextField(value = customUrl,
                                    onValueChange = { customUrl = it },
                                    singleLine = true,
                                    placeholder = { Text("https://… (.xml oder .xml.gz)") },
                                    modifier = Modifier.fillMaxWidth())
                            }
                        },
                        confirmButton = {
                            Button(onClick = {
                                showUrlDialog = false
                                val t = customUrl.trim()
                                if (t.startsWith("http")) {
                                    // The prefix test accepts both http and https. Any other input
                                    // closes the dialog without saving or reloading. Saving the
                                    // selection starts the forced reload itself.
                                    vm.setzeEpgAuswahl(sel, t)
                                } else customUrl = EpgPrefs.eigeneUrlLesen(ctx)
                            }) { Text("Übernehmen") }
                        },
                        dismissButton = {
                            TextButton(onClick = {
                                showUrlDialog = false
                                customUrl = ""
                                vm.setzeEpgAuswahl(sel, "")
                            }) { Text("Leeren") }
                        },
                        containerColor = Color(0xFF10141F)
                    )
                }
            }
        }
}
