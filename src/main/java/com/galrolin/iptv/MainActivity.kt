package com.galrolin.iptv

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Shared, state-free composable lambdas of the channel menu and its PIN dialog.
internal object ComposableSingletonsMainActivityKt {
    /** Inhalt des Knopfs "Kanal nach oben". */
    val lambda659784541: @Composable () -> Unit = {
        Text("▲ Nach oben", color = Color(0xFFE8EEFC), fontSize = 14.sp, modifier = Modifier.padding(horizontal = 14.dp, vertical = 8.dp))
    }

    /** Inhalt des Knopfs "Kanal nach unten". */
    val lambda_1619854394: @Composable () -> Unit = {
        Text("▼ Nach unten", color = Color(0xFFE8EEFC), fontSize = 14.sp, modifier = Modifier.padding(horizontal = 14.dp, vertical = 8.dp))
    }

    /** Bestaetigen im PIN-Dialog der Kanalsperre. */
    val lambda1592827634: @Composable RowScope.() -> Unit = {
        Text("Bestätigen", color = Color(0xFFFFC94D))
    }
}
