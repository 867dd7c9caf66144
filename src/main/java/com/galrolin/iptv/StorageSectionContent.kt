/*
 * Shows storage usage and two clear buttons. Each composition sizes the directories with dirBytes
 * and shows them through InfoRow and formatMb. The buttons delete directly in their click
 * handlers, then increment storageTick.
 */
package com.galrolin.iptv

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.io.File

class StorageSectionContent(
    private val cacheDir: File?,
    private val logoDir: File,
    private val dlDir: File,
    private val storageTick: MutableState<Int>
) {
    @Composable
    operator fun invoke() {
        // The cache figure adds the cache and logo directories together, matching the single cache
        // button below, which clears nothing without a cache directory.
        val cacheB = cacheDir?.let { dirBytes(it) + dirBytes(logoDir) } ?: 0L
        // The download figure is measured on every composition and does not depend on whether
        // cacheDir is null.
        val dlB = dirBytes(dlDir)
        InfoRow("Cache (EPG + Logos)", formatMb(cacheB))
        InfoRow("Downloads (Serien)",  formatMb(dlB))
        Text("EPG, Logos und heruntergeladene Serien werden lokal gespeichert.",
            color = Color(0xFF6B7A99), fontSize = 12.sp)
        Spacer(Modifier.height(10.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
            BtnSmall("Cache & Logos löschen", false, true) {
                // This runs synchronously inside the click handler. The null check means the logo
                // directory is never cleared without a cache directory, and an exception thrown by
                // the first deletion skips the second.
                try { if (cacheDir != null) { cacheDir.deleteRecursively(); logoDir.deleteRecursively() } } catch (_: Exception) {}
                // This is incremented even when nothing was deleted or deletion failed, because
                // the catch above swallows errors first.
                storageTick.value++
            }
            // The downloads button follows the same pattern: deleteRecursively removes dlDir
            // itself along with its contents, and the tick is bumped whatever the outcome.
            BtnSmall("Downloads löschen",     false, true) { try { dlDir.deleteRecursively() } catch (_: Exception) {}; storageTick.value++ }
        }
    }
}
