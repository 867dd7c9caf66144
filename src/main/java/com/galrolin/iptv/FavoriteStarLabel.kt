package com.galrolin.iptv

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.sp

/**
 * Content of the favorite-star TextButton in [ChannelRow]: a filled gold ★ for a favorite,
 * an outlined grey ☆ otherwise.
 *
 * Use: `TextButton(…) { FavoriteStarLabel(isFav, compact)(this) }`.
 */
internal class FavoriteStarLabel(private val isFav: Boolean, private val compact: Boolean) {
  @Composable
  operator fun invoke(scope: RowScope) {
    // scope is not used. Taking RowScope lets this run inside TextButton's content lambda. The
    // colors are ARGB with full alpha (0xFF).
    Text(
      text = if (isFav) "★" else "☆",
      color = Color(if (isFav) 0xFFFFC94D else 0xFF4D5B78),
      // Smaller star in compact mode.
      fontSize = (if (compact) 19 else 22).sp,
    )
  }
}
