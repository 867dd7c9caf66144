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
   * Colors are ARGB with alpha first, so 0xFFFFEB55 is fully opaque (alpha 0xFF = 255) with red
   * 255, green 235, blue 85. Two other members hold an identical label, but each is a separate
   * instance, so editing this one changes only its own callers.
   */
  internal val `lambda$1511993726`: @Composable () -> Unit = {
    Text(
      text = "▶ Abspielen",
      color = Color(0xFFFFEB55),
      fontSize = 13.sp,
      fontWeight = FontWeight.Bold,
    )
  }

  /**
   * Renders nothing: a RowScope slot that adds no children, held as one shared instance.
   */
  internal val `lambda$_367245899`: @Composable RowScope.() -> Unit = {}

  internal val `lambda$_1020551906`: @Composable RowScope.() -> Unit = {}

  internal val `lambda$1517065943`: @Composable () -> Unit = {
    Text(
      text = "⭐",
      fontSize = 11.sp,
    )
  }

  internal val `lambda$_904787584`: @Composable RowScope.() -> Unit = {}

  internal val `lambda$317562679`: @Composable RowScope.() -> Unit = {
    Text(
      text = "⚙",
      color = Color(0xFF8FA3C8),
      fontSize = 22.sp,
    )
  }

  internal val `lambda$_670608550`: @Composable RowScope.() -> Unit = {}

  internal val `lambda$2118594544`: @Composable RowScope.() -> Unit = {}

  /**
   * Differs from the 0xFFFFC94D label below only in color. The padding is on the Text itself, so
   * it insets the label within its container.
   */
  internal val `lambda$1386682156`: @Composable () -> Unit = {
    Text(
      text = "▶ Abspielen",
      color = Color(0xFFFFEB55),
      fontSize = 14.sp,
      fontWeight = FontWeight.Bold,
      modifier = Modifier.padding(horizontal = 16.dp, vertical = 10.dp),
    )
  }

  internal val `lambda$1860262613`: @Composable () -> Unit = {
    Text(
      text = "▶ Abspielen",
      color = Color(0xFFFFEB55),
      fontSize = 13.sp,
      fontWeight = FontWeight.Bold,
    )
  }

  internal val `lambda$_439303069`: @Composable RowScope.() -> Unit = {}

  internal val `lambda$2133661541`: @Composable RowScope.() -> Unit = {
    Text(
      text = "Schließen",
      color = Color(0xFF6B7A99),
    )
  }

  internal val `lambda$1052960629`: @Composable RowScope.() -> Unit = {}

  internal val `lambda$439444160`: @Composable () -> Unit = {
    Text(
      text = "▶ Abspielen",
      color = Color(0xFFFFC94D),
      fontSize = 14.sp,
      fontWeight = FontWeight.Bold,
      modifier = Modifier.padding(horizontal = 16.dp, vertical = 10.dp),
    )
  }

  /**
   * Both delete labels use red 0xFFFF6B6B; this one carries an icon and is 1.sp smaller.
   */
  internal val `lambda$218476722`: @Composable RowScope.() -> Unit = {
    Text(
      text = "🗑 Löschen",
      color = Color(0xFFFF6B6B),
      fontSize = 14.sp,
    )
  }

  internal val `lambda$378471963`: @Composable RowScope.() -> Unit = {
    Text(
      text = "Löschen",
      color = Color(0xFFFF6B6B),
      fontSize = 15.sp,
    )
  }

  internal val `lambda$_1124626343`: @Composable RowScope.() -> Unit = {}

  internal val `lambda$_187593356`: @Composable () -> Unit = {
    Text(
      text = "▶ Abspielen",
      color = Color(0xFFFFEB55),
      fontSize = 13.sp,
      fontWeight = FontWeight.Bold,
    )
  }
}
