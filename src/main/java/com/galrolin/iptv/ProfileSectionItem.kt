/*
 * Builds the profile section of a settings list: one row per stored profile with its name, active
 * marker and bound line, then a summary of the loaded lines. A reload button launches
 * reloadLinesFromPanel in the given scope, and the reloadingLines flag blocks a second start while
 * it is set. Setting the caller-owned lineDialogFor state to a profile opens an AlertDialog, and
 * each pick there goes straight to vm.setProfileLine. A separate button invokes onSwitchProfile.
 */
package com.galrolin.iptv

import android.content.Context
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun LazyItemScope.ProfileSectionItem(
    ctx: Context,
    vm: MainViewModel,
    scope: CoroutineScope,
    onClose: () -> Unit,
    onSwitchProfile: () -> Unit,
    lineDialogFor: MutableState<Profile?>,
    reloadingLines: MutableState<Boolean>,
    boxMac: String?,
    boxPairPw: String?
) {
    Section("Profil") {
        // Profiles are read once while this item stays composed, but the active id and lines are
        // read again on every recomposition.
        val profiles = remember { ProfileStore.list(ctx) }
        // aktiv can be null, and the summary then looks up the label for an empty id.
        val aktiv = ProfileStore.activeId(ctx)
        val lines = vm.lines()
        profiles.forEach { p ->
            Row(Modifier.fillMaxWidth().padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    // The active profile gets a suffix and a highlight colour. A null aktiv
                    // matches no row.
                    Text(p.name + if (p.id == aktiv) "  ·  aktiv" else "",
                        color = if (p.id == aktiv) Color(0xFFFFC94D) else Color(0xFFE8EEFC), fontSize = 14.sp,
                        fontWeight = FontWeight.SemiBold)
                    Text("Line: " + (vm.lineLabelFor(p.id) ?: "Automatisch"),
                        color = TxtDim, fontSize = 12.sp)
                }
                // Setting the shared state opens the line dialog below for this profile.
                BtnSmall("Line wählen", onClick = { lineDialogFor.value = p })
            }
        }
        Spacer(Modifier.height(6.dp))
        // Lines are pairs of index first and label second, so [(1,"A"),(2,"B")] gives "Lines (2):
        // A · B".
        Text(if (lines.isEmpty()) "Keine Lines geladen."
             else "Lines (${lines.size}): ${lines.joinToString(" · ") { it.second }}" +
                  "   — aktiv: ${vm.lineLabelFor(aktiv ?: "") ?: "Automatisch"}",
            color = Color(0xFF6B7A99), fontSize = 11.sp)

        Spacer(Modifier.height(10.dp))
        // Lines frisch vom Panel neu laden (nur wenn nicht bereits am Laden)
        BtnSmall(if (reloadingLines.value) "lade Lines …" else "🔄 Lines vom Panel neu laden",
            onClick = { if (!reloadingLines.value) {
                // The flag is set before launching, so a tap during the reload is ignored, and
                // reloadLinesFromPanel receives the same state.
                reloadingLines.value = true
                scope.launch {
                    reloadLinesFromPanel(vm, onClose, boxMac, boxPairPw, reloadingLines) } } })
        Spacer(Modifier.height(8.dp))
        BtnSmall("Profil wechseln (alle Profile)", onClick = { onSwitchProfile() })

        // Dialog: manuelle Line-Wahl für ein Profil
        lineDialogFor.value?.let { profile ->
            AlertDialog(
                onDismissRequest = { lineDialogFor.value = null },
                title = { Text("Line für „${profile.name}“", color = Color(0xFFE8EEFC)) },
                text = {
                    Column {
                        Text("Welche Line nutzt dieses Profil?", color = TxtDim, fontSize = 13.sp)
                        Spacer(Modifier.height(8.dp))
                        // Each entry is label to line index. Lines arrive as index to label, so the
                        // pair is swapped. A null index stands for "Automatisch".
                        val opts = listOf<Pair<String,Int?>>("Automatisch" to null) +
                                   lines.map { it.second to it.first }
                        // The shown choice is the label of the bound line. If no line
                        // matches, it falls back to "Automatisch".
                        LinienDropdown("Line", opts,
                            opts.firstOrNull { it.first == vm.lineLabelFor(profile.id) }?.first ?: "Automatisch",
                            { name ->
                                val lineNo = opts.firstOrNull { it.first == name }?.second
                                // A null lineNo, from "Automatisch" or a name not in opts, is
                                // passed on as is.
                                vm.setProfileLine(profile.id, lineNo)
                            })
                    }
                },
                confirmButton = { TextButton(onClick = { lineDialogFor.value = null }) { Text("Fertig") } },
                containerColor = Color(0xFF10141F))
        }
    }
}
