/*
 * Renders a settings section, as a composable lazy-list item, that explains the category and
 * channel controls and offers two reset buttons. Each button first calls a prefs reset and then
 * increments the shared storageTick counter, so any composable reading that state is recomposed
 * against the cleared values. The context is held only to pass on to the channel reset.
 */
package com.galrolin.iptv

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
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
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal class CategorySettingsItem(
    private val context: Context,
    private val storageTick: MutableState<Int>,
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope) {
        Section("Kategorien & Sortierung") {
        Text(
            "Live-TV:\n• Menü-Taste (oder Langdruck) auf einer Kategorie = Sortieren · Ausblenden · Umbenennen.\n• Kanäle: Menü-Taste = Verschieben · FSK18 · Ausblenden.\n• Sortierreihenfolge oben links: Nummer / A–Z / Manuell.",
            color = Color(0xFF8FA3C8),
            fontSize = 13.sp,
        )
        Spacer(Modifier.height(10.dp))
        Row(
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top,
        ) {
            BtnSmall("Live-Kategorien zurücksetzen") {
                CategoryPrefs.resetAll("live")
                // The counter's value itself carries no meaning; only the change matters, because
                // writing the state is what invalidates its readers.
                storageTick.value++
            }
            BtnSmall("Kanal-Verwaltung zurücksetzen (FSK/Sortierung/Sichtbarkeit)") {
                ChannelPrefs.resetAll(context)
                storageTick.value++
            }
        }
    }
    }
}
