/*
 * Draws the menu label for hiding or showing a channel again, and the hidden flag picks both its
 * text and its color.
 */
package com.galrolin.iptv

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

class ChannelGridHideLabel(
    private val isHidden: Boolean
) {
    @Composable
    operator fun invoke() {
            // Hidden channels get the re-show text and one color, and visible ones get the hide
            // text and another color, with the same padding and size.
            Text(
                if (isHidden) "👁 Wieder einblenden" else "🚫 Ausblenden",
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 12.dp),
                color = Color(if (isHidden) 0xFF6FCF9F else 0xFFFF9B9B),
                fontSize = 14.sp
            )
        }
}
