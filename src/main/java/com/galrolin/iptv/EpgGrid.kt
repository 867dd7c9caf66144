/*
 * Draws today's programme guide as a full-screen view. It shows a header with the date and a back
 * button, then a spinner until the XMLTV data is ready, and after that a two-pane grid. The left
 * pane lists the channels. The right pane places each channel's programmes on a 24-hour timeline,
 * converting millisecond times to dp at a fixed width per hour. Both panes' lists share one
 * vertical list state so their rows scroll together. The time ruler and every programme row share
 * one horizontal scroll state so they slide sideways as one.
 */
package com.galrolin.iptv

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Rows are built from the channels list as given. Tapping a channel name hands that stream to
 * onPlay, and the back button calls onBack.
 */
@Composable
fun EpgGrid(vm: MainViewModel, channels: List<LiveStream>, onPlay: (LiveStream) -> Unit, onBack: () -> Unit) {
    // Reading the state value during composition means the screen recomposes when loading
    // finishes. While it is false, only the header and the spinner are drawn.
    val ready = vm.xmltvReady.value
    // Captured once per composition lifetime, so the date header and the live highlighting stay
    // fixed while the screen remains open.
    val now = remember { System.currentTimeMillis() }
    // Local midnight of the current day in the device's default time zone, built by zeroing the
    // time fields of a Calendar set to now.
    val dayStart = remember {
        java.util.Calendar.getInstance().apply {
            set(java.util.Calendar.HOUR_OF_DAY, 0)
            set(java.util.Calendar.MINUTE, 0)
            set(java.util.Calendar.SECOND, 0)
            set(java.util.Calendar.MILLISECOND, 0)
        }.timeInMillis
    }
    // Adds 86,400,000 ms, which is 24 hours. The timeline window is therefore [dayStart, dayEnd).
    val dayEnd = dayStart + 86400000L
    // 7200 equals 24 × 300, so each row's box is exactly as wide as the ruler's 24 hour labels.
    val totalWidthDp = 7200
    val hourWidthDp = 300

    Column(Modifier.fillMaxSize().background(Color(0xFF0B0E14))) {
        // Header
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 32.dp, vertical = 14.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text("Programmübersicht", color = Color(0xFFE8EEFC), fontSize = 22.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
            // Formats with the German locale, giving the full weekday followed by the day and
            // month name for the captured time.
            val dateStr = java.text.SimpleDateFormat("EEEE, dd. MMMM", java.util.Locale.GERMAN).format(java.util.Date(now))
            Text(dateStr, color = Color(0xFF6B7A99), fontSize = 14.sp)
            Spacer(Modifier.width(16.dp))
            TextButton(onClick = onBack) { Text("← Zurück") }
        }

        if (!ready) {
            Box(Modifier.fillMaxSize(), Alignment.Center) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    CircularProgressIndicator(color = Color(0xFFFFC94D))
                    Spacer(Modifier.height(12.dp))
                    Text("EPG-Daten werden geladen…", color = Color(0xFF6B7A99), fontSize = 14.sp)
                }
            }
            // Returns from EpgGrid itself, since Column is inline. The grid below is composed only
            // once the data is ready.
            return
        }

        // This one state object is passed to both LazyColumns. Scrolling either list moves the
        // other to the same item index.
        val listState = rememberLazyListState()
        // This scroll state is shared by the ruler and by every programme row, so horizontal
        // offsets stay aligned across the whole timeline.
        val hScroll = rememberScrollState()

        Row(Modifier.fillMaxSize()) {
            // Channel list (fixed left column)
            Column(Modifier.width(260.dp).fillMaxHeight().background(Color(0xFF11172A))) {
                // Its 52 dp height matches the time ruler, so channel rows line up with timeline
                // rows. Like the ruler it stays above the list, so both lists share item indexes.
                Row(Modifier.fillMaxWidth().height(52.dp).background(Color(0xFF0B0E14)).padding(horizontal = 12.dp),
                    verticalAlignment = Alignment.CenterVertically) {
                    Text("Sender", color = Color(0xFF55648A), fontSize = 12.sp)
                }
                LazyColumn(Modifier.weight(1f), state = listState) {
                    // The streamId values must be unique within the channel list, because
                    // LazyColumn rejects duplicate keys. Each row's remembered focus flag follows
                    // its key.
                    items(channels, key = { it.streamId }) { ch ->
                        var focused by remember { mutableStateOf(false) }
                        // The row is 72 dp tall, matching the programme rows on the right so that
                        // both lists keep equal item heights.
                        Row(
                            Modifier.fillMaxWidth().height(72.dp)
                                .onFocusChanged { focused = it.isFocused }
                                .background(if (focused) Color(0xFF1E2E30) else Color.Transparent)
                                .clickable { onPlay(ch) }
                                .padding(horizontal = 8.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Text("${ch.num}", color = Color(0xFF55648A), fontSize = 12.sp, modifier = Modifier.width(28.dp))
                            Spacer(Modifier.width(8.dp))
                            Text(ch.name, color = Color(0xFFE8EEFC), fontSize = 13.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
                        }
                    }
                }
            }
            // Timeline (scrollable)
            Column(Modifier.weight(1f).fillMaxHeight()) {
                // Time ruler
                Row(Modifier.fillMaxWidth().height(52.dp).horizontalScroll(hScroll).background(Color(0xFF0B0E14))) {
                    val hours = 0..23
                    for (h in hours) {
                        // Each label spans hourWidthDp, so the hour labels line up with
                        // the programme blocks.
                        Box(Modifier.width(hourWidthDp.dp).fillMaxHeight(), contentAlignment = Alignment.CenterStart) {
                            Text("%02d:00".format(h), color = Color(0xFF55648A), fontSize = 12.sp, modifier = Modifier.padding(start = 8.dp))
                        }
                    }
                }
                // Uses the same items and keys as the channel list. Together with the shared
                // state, this keeps row N on the left beside row N on the right.
                LazyColumn(Modifier.weight(1f), state = listState) {
                    items(channels, key = { it.streamId }) { ch ->
                        // Today's XMLTV programmes: provider by EPG id, then the own link, then the
                        // fallback by channel name; a channel without any renders an empty row. The
                        // fallback is read so that rows refill once epg.pw has loaded after the provider.
                        vm.fallbackReady.value
                        // The lookup runs again on every recomposition of this item, including
                        // when either ready flag changes.
                        val progs = XmltvEpg.programmesInRange(ch.epgChannelId, ch.name, dayStart, dayEnd)
                        Row(Modifier.fillMaxWidth().height(72.dp).horizontalScroll(hScroll)) {
                            Box(Modifier.width(totalWidthDp.dp).fillMaxHeight()) {
                                // The label is drawn only when the channel has no EPG id.
                                // Programmes found by other means are still drawn over the same
                                // box.
                                if (ch.epgChannelId.isNullOrEmpty()) {
                                    Text("Kein EPG", color = Color(0xFF55648A), fontSize = 10.sp,
                                        modifier = Modifier.align(Alignment.CenterStart).padding(start = 8.dp))
                                }
                                for (p in progs) {
                                    // Clip each programme to the displayed day
                                    val start = maxOf(p.start, dayStart)
                                    val end = minOf(p.stop, dayEnd)
                                    // Drops programmes that have no overlap with today after
                                    // clipping, for example one that ended before midnight.
                                    if (end <= start) continue
                                    // Converts milliseconds to hours and then to dp. For example,
                                    // a programme starting at 20:30 is 73,800,000 ms after
                                    // midnight, which is 20.5 h × 300 = 6150 dp from the left
                                    // edge.
                                    val x = (start - dayStart) / 3_600_000f * hourWidthDp
                                    // Width uses the clipped span, so a 45-minute programme is
                                    // 0.75 × 300 = 225 dp wide.
                                    val w = (end - start) / 3_600_000f * hourWidthDp
                                    // Uses the unclipped times and a half-open range. A programme
                                    // whose stop equals now is therefore not live, while one that
                                    // started yesterday and is still running is live.
                                    val isLive = now in p.start until p.stop
                                    Box(
                                        Modifier.offset(x = x.dp).width(w.dp).fillMaxHeight().padding(2.dp)
                                            .background(if (isLive) Color(0xFF1E2E30) else Color(0xFF161D2A), RoundedCornerShape(6.dp)),
                                        contentAlignment = Alignment.CenterStart
                                    ) {
                                        Column(Modifier.padding(horizontal = 6.dp, vertical = 4.dp)) {
                                            // Only the live programme gets this badge above its
                                            // title.
                                            if (isLive) Text("● LIVE", color = Color(0xFFFFC94D), fontSize = 9.sp, fontWeight = FontWeight.Bold)
                                            Text(p.title, color = Color(0xFFE8EEFC), fontSize = 11.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
