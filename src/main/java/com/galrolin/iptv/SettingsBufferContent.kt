/*
 * Shows the device's memory figures and a slider for the live-TV buffer length, with the slider
 * capped at a maximum taken from DeviceCap for this device. The caller owns bufferSec. Each slider
 * change writes bufferSec and saves it through PlayPrefs at once, so there is no separate save
 * step. On the next recomposition the hint below switches between the auto case and the chosen
 * seconds.
 */
package com.galrolin.iptv

import android.content.Context
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Geräteangaben und Schieber für die Live-TV-Puffer-Dauer.
class SettingsBufferContent(
    private val ctx: Context,
    private val bufferSec: androidx.compose.runtime.MutableState<Int>,
) {
    @Composable
    operator fun invoke() {
                // Puffer wählbar; die Obergrenze richtet sich nach dem Gerät.
                val maxBufferSec = DeviceCap.maxBufferSec(ctx)
                InfoRow("Arbeitsspeicher (RAM)", DeviceCap.ramText())
                InfoRow("Decoder-Speicher (CMA)", DeviceCap.cmaText())
                InfoRow("Freier App-Speicher", DeviceCap.freeText(ctx))
                InfoRow("Gerät schafft", "bis $maxBufferSec s Cache")
                Spacer(Modifier.height(12.dp))
                Text("Live-TV-Puffer (Cache-Dauer)", fontSize = 14.sp, color = Color(0xFFE8EEFC))
                Spacer(Modifier.height(8.dp))
                BufferSlider(bufferSec.value, maxBufferSec) { s ->
                    bufferSec.value = s; PlayPrefs.setBufferSec(ctx, s)
                }
                Spacer(Modifier.height(6.dp))
                // Zero means auto, so that hint names only the ceiling. Any other value is shown
                // against maxBufferSec, e.g. 20 with a maximum of 60 reads "20 s von maximal 60
                // s".
                if (bufferSec.value == 0)
                    Text("Auto: das Gerät wählt selbst (bis $maxBufferSec s). " +
                        "Links/Rechts stellt die Sekunden ein.", fontSize = 12.sp, color = Color(0xFF6B7A99))
                else
                    Text("${bufferSec.value} s von maximal $maxBufferSec s " +
                        "(mehr schafft diese Box nicht). Gilt ab dem nächsten Kanalstart.", fontSize = 12.sp, color = Color(0xFF8FD694))
    }
}
