/*
 * Renders one episode row by finding the episode's place in the full playlist, its download entry
 * and its saved resume position, then wrapping SeriesEpisodeRow in a Surface whose colour and
 * border follow the row's focus state. The key "series:" plus the episode id serves both the
 * download lookup and the resume store.
 */
package com.galrolin.iptv

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp

class SeriesEpisodeItem(
    private val items: List<SeriesEpisode>,
    private val vm: MainViewModel,
    private val playlist: List<SeriesEpisode>,
    private val onPlaySeries: (List<VodPlayback>, Int) -> Unit,
    private val show: SeriesStream,
    private val activeSeason: String,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        val ep = items[i]
        val creds = vm.creds
        // Position in playlist rather than in items, matched by id; -1 when the playlist holds no
        // such episode.
        val epIndex = playlist.indexOfFirst { it.id == ep.id }
        // Focus-Highlight
        val rowFocused = remember { mutableStateOf(false) }
        val ctx = LocalContext.current
        val epKey = "series:${ep.id}"
        val epDl = VodDownloader.items.firstOrNull { it.id == epKey }
        // Collapses the downloader status: no entry gives idle, complete gives done, running and
        // paused keep their names, and any other status counts as error.
        val epDlState = when {
            epDl == null -> "idle"
            epDl.status == "complete" -> "done"
            epDl.status == "running" -> "running"
            epDl.status == "paused" -> "paused"
            else -> "error"
        }
        // Falls back to a numbered label, e.g. episodeNum "3" gives "Episode 3".
        val epTitle = ep.title ?: "Episode ${ep.episodeNum}"
        // Resume-Position, pro Episode gemerkt (key: ep.id)
        val resumePos = remember(ep.id) {
            ResumeStore.position(ctx, "series:${ep.id}")
        }
        // Resume is offered only above 30_000; a stored 12_000 gives hasResume false.
        val hasResume = resumePos > 30_000L
        Surface(
            modifier = Modifier.fillMaxWidth().padding(vertical = 3.dp),
            shape = RoundedCornerShape(10.dp),
            color = if (rowFocused.value) Color(0xFF1A2238) else Color(0xFF10141F),
            border = if (rowFocused.value) BorderStroke(2.dp, Color(0xFFFFC94D)) else null,
        ) {
            // rowFocused is passed in as epFocused, so changes made to it there switch this
            // Surface's colour and border.
            SeriesEpisodeRow(
                creds = creds, context = ctx, onPlaySeries = onPlaySeries, show = show, activeSeason = activeSeason,
                dl = epDl, playlist = playlist, idx = epIndex, episode = ep, epResume = resumePos, epCanResume = hasResume,
                dlState = epDlState, dlId = epKey, epTitle = epTitle, epFocused = rowFocused,
            )
        }
    }
}
