/*
 * Holds fixed composable lambdas, each stored once as a property of a single object, so every read
 * returns the same lambda instance to pass as a content slot. Each label draws one Text with fixed
 * German wording or an emoji, a color and a size. The RowScope variants fit slots whose content
 * runs inside a Row, and the empty ones draw nothing.
 */
package com.galrolin.iptv

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Shared, state-free composable lambdas used by the VOD screens.
internal object ComposableSingletonsVodScreensKt {

  /**
   * This has the same text, color, size and weight as playLabel2 and playLabel3, so a style change
   * made to one does not reach the other two.
   */
  internal val playLabel1: @Composable () -> Unit = {
    Text(
      text = "▶ Abspielen",
      color = Color(0xFFFFEB55),
      fontSize = 13.sp,
      fontWeight = FontWeight.Bold,
    )
  }

  /**
   * This draws nothing but still fills a required RowScope content slot.
   */
  internal val emptyRowContent1: @Composable RowScope.() -> Unit = {}

  internal val emptyRowContent2: @Composable RowScope.() -> Unit = {}

  internal val starLabel: @Composable () -> Unit = {
    Text(
      text = "⭐",
      fontSize = 11.sp,
    )
  }

  internal val emptyRowContent3: @Composable RowScope.() -> Unit = {}

  internal val gearLabel: @Composable RowScope.() -> Unit = {
    Text(
      text = "⚙",
      color = Color(0xFF8FA3C8),
      fontSize = 22.sp,
    )
  }

  internal val emptyRowContent4: @Composable RowScope.() -> Unit = {}

  internal val emptyRowContent5: @Composable RowScope.() -> Unit = {}

  /**
   * The padding sits on the Text itself, so this label is 32 dp wider and 20 dp taller than its
   * text wherever it is placed.
   */
  internal val paddedPlayLabel: @Composable () -> Unit = {
    Text(
      text = "▶ Abspielen",
      color = Color(0xFFFFEB55),
      fontSize = 14.sp,
      fontWeight = FontWeight.Bold,
      modifier = Modifier.padding(horizontal = 16.dp, vertical = 10.dp),
    )
  }

  internal val playLabel2: @Composable () -> Unit = {
    Text(
      text = "▶ Abspielen",
      color = Color(0xFFFFEB55),
      fontSize = 13.sp,
      fontWeight = FontWeight.Bold,
    )
  }

  internal val emptyRowContent6: @Composable RowScope.() -> Unit = {}

  /**
   * No fontSize is set here, so the size comes from the surrounding text style.
   */
  internal val closeLabel: @Composable RowScope.() -> Unit = {
    Text(
      text = "Schließen",
      color = Color(0xFF6B7A99),
    )
  }

  internal val emptyRowContent7: @Composable RowScope.() -> Unit = {}

  /**
   * This matches paddedPlayLabel except for its color, 0xFFFFC94D instead of 0xFFFFEB55.
   */
  internal val paddedGoldPlayLabel: @Composable () -> Unit = {
    Text(
      text = "▶ Abspielen",
      color = Color(0xFFFFC94D),
      fontSize = 14.sp,
      fontWeight = FontWeight.Bold,
      modifier = Modifier.padding(horizontal = 16.dp, vertical = 10.dp),
    )
  }

  internal val trashDeleteLabel: @Composable RowScope.() -> Unit = {
    Text(
      text = "🗑 Löschen",
      color = Color(0xFFFF6B6B),
      fontSize = 14.sp,
    )
  }

  /**
   * This shares the red of trashDeleteLabel but has no icon and is 15 sp instead of 14 sp.
   */
  internal val deleteLabel: @Composable RowScope.() -> Unit = {
    Text(
      text = "Löschen",
      color = Color(0xFFFF6B6B),
      fontSize = 15.sp,
    )
  }

  internal val emptyRowContent8: @Composable RowScope.() -> Unit = {}

  internal val playLabel3: @Composable () -> Unit = {
    Text(
      text = "▶ Abspielen",
      color = Color(0xFFFFEB55),
      fontSize = 13.sp,
      fontWeight = FontWeight.Bold,
    )
  }
}
