package com.galrolin.iptv

import android.content.Context
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Lists the titles saved for offline viewing and offers a confirmed delete.
@Composable
fun DownloadsScreen(appCtx: Context, onPlay: (VodPlayback) -> Unit, onBack: () -> Unit) {
    // Only finished downloads are listed; entries with any other status stay hidden here.
    val items = VodDownloader.items.filter { it.status == "complete" }
    // Holds the item awaiting delete confirmation; null means no dialog is shown.
    var confirmDel by remember { mutableStateOf<DownloadItem?>(null) }
    Column(Modifier.fillMaxSize()) {
        Row(Modifier.fillMaxWidth().padding(horizontal = 32.dp, vertical = 20.dp),
            verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text("Downloads", color = Color(0xFFE8EEFC), fontSize = 24.sp, fontWeight = FontWeight.Bold)
                Text(
                    if (items.isEmpty()) "Keine offline verfügbaren Titel"
                    else items.size.toString() + " offline verfügbar",
                    color = Color(0xFF6B7A99), fontSize = 12.sp)
            }
            TextButton(onClick = onBack) { Text("← Startseite", color = Color(0xFFE8EEFC)) }
        }
        // The empty state shows whenever no download has status "complete".
        if (items.isEmpty()) {
            Box(Modifier.fillMaxSize(), Alignment.Center) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Text("\uD83D\uDCE5", fontSize = 44.sp); Spacer(Modifier.height(12.dp))
                    Text("Noch keine Downloads", color = Color(0xFFE8EEFC),
                        fontSize = 18.sp, fontWeight = FontWeight.Bold); Spacer(Modifier.height(6.dp))
                    Text("In der Filmdetailseite \u201e\u2b07 Herunterladen\u201c wählen,\num einen Film offline verfügbar zu machen.",
                        color = Color(0xFF6B7A99), fontSize = 14.sp, textAlign = TextAlign.Center)
                }
            }
        } else {
            LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(horizontal = 32.dp, vertical = 8.dp)) {
                // Keying rows by id keeps each row tied to its item when others are deleted;
                // Compose requires these keys to be unique.
                items(items, key = { it.id }) { item ->
                    DownloadsItem(item, appCtx, onPlay, {
                        confirmDel = item
                    })
                }
            }
        }
    }
    // Dismissing or cancelling only clears the pending item; files are removed only through the
    // confirm button.
    confirmDel?.let { item ->
        AlertDialog(
            onDismissRequest = { confirmDel = null },
            title = { Text("Download löschen?") },
            text = { Text("„${item.title}“ (${item.downloadedBytes / 1024 / 1024} MB) " +
                "wird vom Gerät entfernt.", color = Color(0xFF8FA3C8), fontSize = 14.sp) },
            confirmButton = {
                TextButton(onClick = {
                    VodDownloader.delete(appCtx, item.id); confirmDel = null
                }) { Text("Löschen") }
            },
            dismissButton = { TextButton(onClick = { confirmDel = null }) { Text("Abbrechen") } },
            containerColor = Color(0xFF10141F))
    }
}
