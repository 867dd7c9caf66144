/*
 * Shows one live-TV channel as a focusable row and decides which programme text it carries.
 * ChannelRow looks up now/next from the XMLTV index through vm.nowNext. Only when both are missing
 * does it ask vm.epgFor for the short EPG, which it then reads from vm.epgCache. The chosen text
 * goes to ChannelRowContent inside a Surface that handles focus, the Menu key, click and long
 * click. One remembered focus flag, handed to FocusStateHandler, drives both the Surface colour
 * and border and the EPG text colour.
 */
package com.galrolin.iptv

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import coil.compose.AsyncImage

/**
 * Eine Kanalzeile der Live-TV-Liste: Klick spielt ab, langes Druecken oder die Menue-Taste oeffnet
 * das Kanalmenue. Der EPG-Text kommt aus dem XMLTV (vm.nowNext), sonst aus get_short_epg (vm.epgFor).
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun ChannelRow(
  channel: LiveStream,
  isFav: Boolean,
  onPlay: () -> Unit,
  onToggleFav: () -> Unit,
  vm: MainViewModel,
  onShowMenu: () -> Unit,
  onMenuKey: () -> Unit,
  focusRequester: FocusRequester?,
  compact: Boolean,
) {
  // Focus flag shared by the Surface styling below and the EPG line colour in ChannelRowContent;
  // remembered so it survives recomposition.
  val focused = remember { mutableStateOf(false) }
  // The XMLTV index is no Compose state: the ready flags and the status line change once a source
  // has loaded, so they key the lookup.
  val nowNext = remember(channel, vm.xmltvReady.value, vm.fallbackReady.value, vm.epgStatus.value) { vm.nowNext(channel) }
  // Either side of the pair can be null when the XMLTV index has no entry for this channel.
  val (now, next) = nowNext
  // The short EPG is requested only while XMLTV knows neither programme; keyed on streamId, so it
  // runs once per channel and restarts if the row is reused for another stream.
  if (now == null && next == null) LaunchedEffect(channel.streamId) { vm.epgFor(channel) }
  // A missing cache entry becomes an empty list, which leads to the null branch below.
  val short = vm.epgCache[channel.streamId].orEmpty()
  // XMLTV wins even when a short EPG is cached; with now set and next null the text is a single
  // "Jetzt" part with no separator.
  val epgText = when {
    now != null || next != null -> listOfNotNull(
      now?.let { "Jetzt: ${XmltvEpg.hhmm(it.start)} ${it.title}" },
      next?.let { "Danach: ${XmltvEpg.hhmm(it.start)} ${it.title}" }
    ).joinToString("  ·  ")
    // Short EPG is taken in list order, first entry as current and second as next, with start
    // strings shown unformatted; a one-entry list gives only the "Jetzt" part.
    short.isNotEmpty() -> listOfNotNull(
      short.getOrNull(0)?.let { "Jetzt: ${it.start.orEmpty()} ${it.title.orEmpty()}" },
      short.getOrNull(1)?.let { "Danach: ${it.start.orEmpty()} ${it.title.orEmpty()}" }
    ).joinToString("  ·  ")
    else -> null
  }
  // Menu is caught in the preview phase on KeyDown only and consumed, while other keys and KeyUp
  // reach the clickable; the focusRequester is attached only when the caller passes one.
  Surface(
    modifier = Modifier
      .fillMaxWidth()
      .then(if (focusRequester != null) Modifier.focusRequester(focusRequester) else Modifier)
      .onFocusChanged(FocusStateHandler(focused))
      .onPreviewKeyEvent { e ->
        if (e.key == Key.Menu && e.type == KeyEventType.KeyDown) { onMenuKey(); true } else false
      }
      .combinedClickable(onLongClick = onShowMenu, onClick = onPlay),
    shape = MaterialTheme.shapes.medium,
    color = if (focused.value) Color(0xFF1B2438) else Color(0xFF0B0E14),
    border = if (focused.value) BorderStroke(2.dp, Color(0xFFFFC94D)) else null,
  ) {
    ChannelRowContent(compact, channel, onToggleFav, epgText, focused, isFav)
  }
}

/**
 * Lays out a fixed-width number, a fixed-size logo, a weighted text column and the favourite
 * button; compact only shrinks paddings, sizes and fonts.
 */
@Composable
private fun ChannelRowContent(
  compact: Boolean,
  channel: LiveStream,
  onToggleFav: () -> Unit,
  epgText: String?,
  focused: MutableState<Boolean>,
  isFav: Boolean,
) {
  Row(
    modifier = Modifier.padding(
      horizontal = if (compact) 12.dp else 16.dp,
      vertical = if (compact) 6.dp else 10.dp
    ),
    horizontalArrangement = Arrangement.Start,
    verticalAlignment = Alignment.CenterVertically
  ) {
    // Feste linke Spalte für die Kanalnummer (rechtsbündig)
    Text(
      text = channel.num?.toString() ?: "",
      modifier = Modifier.width(if (compact) 42.dp else 56.dp),
      color = Color(0xFF55648A),
      fontSize = if (compact) 14.sp else 17.sp,
      fontWeight = FontWeight.Bold,
      textAlign = TextAlign.End
    )
    Spacer(Modifier.width(if (compact) 12.dp else 18.dp))
    // ContentScale.Fit inside a fixed box keeps every row the same size whatever the logo's aspect
    // ratio.
    AsyncImage(
      model = channel.streamIcon,
      contentDescription = null,
      modifier = Modifier
        .size(if (compact) 68.dp else 92.dp, if (compact) 38.dp else 52.dp)
        .background(Color(0xFF141A2A), MaterialTheme.shapes.small)
        .padding(4.dp),
      contentScale = ContentScale.Fit
    )
    Spacer(Modifier.width(if (compact) 14.dp else 20.dp))
    // weight(1f) gives the column all remaining width, which pushes the favourite button to the
    // right edge.
    Column(
      modifier = Modifier.weight(1f),
      verticalArrangement = Arrangement.Top,
      horizontalAlignment = Alignment.Start
    ) {
      // Long names are cut to one line with an ellipsis so they cannot push the row taller.
      Text(
        channel.name,
        color = Color(0xFFE8EEFC),
        fontSize = if (compact) 15.sp else 17.sp,
        fontWeight = FontWeight.SemiBold,
        maxLines = 1,
        overflow = TextOverflow.Ellipsis
      )

      if (epgText != null) {
        Text(
          text = epgText,
          color = if (focused.value) Color(0xFFFFC94D) else Color(0xFF7D8BA8),
          fontSize = if (compact) 12.sp else 13.sp,
          maxLines = 1,
          overflow = TextOverflow.Ellipsis
        )
      } else {
        // Platzhalter gleicher Höhe, damit Zeilen gleich tief bleiben
        Text("", fontSize = 13.sp)
      }
    }
    // The button has its own click target, so toggling the favourite does not go through the row's
    // onPlay.
    TextButton(onClick = onToggleFav) { ChannelRowFavButtonContent(isFav, compact) }
  }
}

@Composable
private fun ChannelRowFavButtonContent(isFav: Boolean, compact: Boolean) {
  // Label and colour depend only on isFav.
  Text(
    if (isFav) "★ Favorit" else "☆ Merken",
    color = if (isFav) Color(0xFFFFD166) else Color(0xFF96A0A8),
    fontSize = if (compact) 12.sp else 13.sp
  )
}
