/*
 * Draws one clickable channel row of a lazy list: the logo, a gap, then the name of the item at
 * the given index. The row keeps its own focus flag in remembered state. onFocusChanged updates
 * that flag, and both the background and the name color switch with it, so a focused row stands
 * out. A click passes that row's channel to onPlay.
 */
package com.galrolin.iptv

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage

@Suppress("MagicNumber") // UI constants
internal class EpgGridChannelRow(
    private val items: List<LiveStream>,
    private val onPlay: (LiveStream) -> Unit,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // The index must lie within items, or List.get throws.
        val channel = items[index]
        // Starts false and survives recomposition of this row.
        var isRowFocused by remember { mutableStateOf(false) }
        val rowBgColor = if (isRowFocused) 0xFF1A2238 else 0xFF11172A

        // Background comes before padding, so the color fills the whole 64 dp row. onFocusChanged
        // sits before clickable, so it sees the focus that clickable receives.
        val rowModifier = Modifier
            .height(64.dp)
            .fillMaxWidth()
            .background(Color(rowBgColor))
            .onFocusChanged { isRowFocused = it.isFocused }
            .clickable { onPlay(channel) }
            .padding(horizontal = 12.dp)

        Row(
            modifier = rowModifier,
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The logo is fitted into a fixed 56 by 32 dp box, so icons of any shape keep the rows
            // aligned.
            AsyncImage(
                model = channel.streamIcon,
                contentDescription = null,
                modifier = Modifier
                    .width(56.dp)
                    .height(32.dp)
                    .background(Color(0xFF141A2A), RoundedCornerShape(4.dp))
                    .padding(3.dp),
                contentScale = ContentScale.Fit,
            )

            Spacer(modifier = Modifier.width(10.dp))

            // Long names wrap to two lines at most, then end with an ellipsis.
            Text(
                text = channel.name,
                color = Color(if (isRowFocused) 0xFFFFC94D else 0xFFE8EEFC),
                fontSize = 13.sp,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}
