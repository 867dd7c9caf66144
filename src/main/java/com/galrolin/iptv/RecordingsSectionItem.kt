/*
 * Renders a settings section inside a lazy-list item where the user picks a live-TV timeshift
 * lookback window and manages recorded files. A lookback choice goes first into the shared
 * MutableState, which updates the UI at once, and then to PlayPrefs to be stored. Deletions run on
 * the IO dispatcher and then increment storageTick. recs itself is never changed here, so the
 * listed files update only when whoever supplies recs reacts to that tick.
 */
package com.galrolin.iptv

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * lookback is in milliseconds, and 0 stands for the automatic default. Each button tests for exact
 * equality, so any other stored value leaves no button highlighted.
 */
class RecordingsSectionItem(
    private val recs: List<File>,
    private val scope: CoroutineScope,
    private val recDir: File,
    private val ctx: Context,
    private val lookback: MutableState<Long>,
    private val storageTick: MutableState<Int>,
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        Section("Aufnahmen & Timeshift") {
            Text("Timeshift (Live-Pause: Zurueckspulen)", color = Color(0xFFE8EEFC), fontSize = 14.sp)
            Spacer(Modifier.height(8.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                BtnSmall("Standard (auto)", lookback.value == 0L) {
                    lookback.value = 0L; PlayPrefs.setLookback(ctx, 0L)
                }
                // 15 * 60_000L gives 900000 ms. Each button sets the state before persisting the
                // same value.
                BtnSmall("15 Min", lookback.value == 15 * 60_000L) {
                    lookback.value = 15 * 60_000L; PlayPrefs.setLookback(ctx, 15 * 60_000L)
                }
                BtnSmall("30 Min", lookback.value == 30 * 60_000L) {
                    lookback.value = 30 * 60_000L; PlayPrefs.setLookback(ctx, 30 * 60_000L)
                }
                BtnSmall("60 Min", lookback.value == 60 * 60_000L) {
                    lookback.value = 60 * 60_000L; PlayPrefs.setLookback(ctx, 60 * 60_000L)
                }
            }
            Text("Gruesser = laengeres Puffern beim Live-TV. NUR auf dieser Box lokal.", color = Color(0xFF6B7A99), fontSize = 12.sp)

            Spacer(Modifier.height(14.dp))
            if (recs.isEmpty()) {
                Text("Noch keine Aufnahmen.", color = Color(0xFF6B7A99), fontSize = 13.sp)
            } else {
                // The pattern is day.month.year hours:minutes in the German locale. The formatter
                // is built once per composition, outside the loop.
                val df = SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.GERMAN)
                // Only the first six files are shown, in list order. For example, nine recordings
                // give six rows plus the note "… und 3 weitere".
                recs.take(6).forEach { f ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Column(Modifier.weight(1f)) {
                            Text(f.nameWithoutExtension, color = Color(0xFFE8EEFC), fontSize = 14.sp,
                                maxLines = 1, overflow = TextOverflow.Ellipsis)
                            Text("${df.format(Date(f.lastModified()))} · ${formatMb(f.length())}",
                                color = Color(0xFF6B7A99), fontSize = 12.sp)
                        }
                        BtnSmall("Löschen", false, true) {
                            // The result of delete is ignored, so the tick is incremented even
                            // when the file could not be removed.
                            scope.launch(Dispatchers.IO) { f.delete(); storageTick.value++ }
                        }
                    }
                    Spacer(Modifier.height(8.dp))
                }
                if (recs.size > 6) Text("… und ${recs.size - 6} weitere in: Aufnahmen", color = Color(0xFF6B7A99), fontSize = 12.sp)
            }
            Spacer(Modifier.height(8.dp))
            BtnSmall("Alle Aufnahmen löschen", false, true) {
                // listFiles returns null if recDir is missing or unreadable, and then nothing is
                // deleted but the tick still increments. Only direct children are deleted.
                scope.launch(Dispatchers.IO) { recDir.listFiles()?.forEach { it.delete() }; storageTick.value++ }
            }
        }
    }
}
