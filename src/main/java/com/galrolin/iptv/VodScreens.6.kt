package com.galrolin.iptv

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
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
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Loads a series' info, shows its cover, genre and plot, and lists episodes by season.
@Composable
fun SeriesDetail(
    vm: MainViewModel,
    show: SeriesStream,
    onPlaySeries: (List<VodPlayback>, Int) -> Unit,
    onBack: () -> Unit,
) {
    var info by remember { mutableStateOf<SeriesInfo?>(null) }
    var loading by remember { mutableStateOf(true) }
    var season by remember { mutableStateOf<Int?>(null) }
    // This reruns only when the series id changes. The series info is fetched on the IO dispatcher
    // to keep it off the main thread.
    LaunchedEffect(show.seriesId) {
        info = withContext(Dispatchers.IO) { vm.loadSeriesInfo(show) }
        loading = false
    }
    Column(Modifier.fillMaxSize()) {
        Row(
            Modifier.padding(horizontal = 32.dp, vertical = 16.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            TextButton(onClick = onBack) {
                ArrowBackToLeftIcon(Modifier.size(18.dp))
            }
            Spacer(Modifier.width(12.dp))
            Text(
                show.name,
                color = Color(0xFFE8EEFC),
                fontSize = 22.sp,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        if (loading) {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(color = Color(0xFFFFC94D))
            }
            // While loading, the rest of the screen is skipped, and only the header and the
            // spinner show.
            return@Column
        }
        val episodes = info?.episodes ?: emptyMap()
        val seasonList = info?.seasons ?: emptyList()
        // Season keys ordered numerically; non-numeric keys count as 0.
        val seasons = remember(episodes) {
            episodes.keys.sortedBy { it.toIntOrNull() ?: 0 }
        }
        Column(Modifier.fillMaxSize().padding(horizontal = 32.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                AsyncImage(
                    model = show.cover,
                    contentDescription = null,
                    modifier = Modifier
                        .width(120.dp).aspectRatio(2f / 3f)
                        .clip(RoundedCornerShape(10.dp))
                        .background(Color(0xFF141A2A)),
                    contentScale = ContentScale.Crop,
                )
                Spacer(Modifier.width(20.dp))
                Column {
                    show.genre?.let {
                        Text(it, color = Color(0xFF6B7A99), fontSize = 13.sp)
                    }
                    show.plot?.let {
                        Text(it, color = Color(0xFF8FA3C8), fontSize = 14.sp, maxLines = 3, overflow = TextOverflow.Ellipsis)
                    }
                }
            }
            Spacer(Modifier.height(20.dp))
            // The stored season is an Int, so keys are matched by their numeric value. When
            // nothing matches, as on first load before any pick, the first sorted key is shown.
            val selected = seasons.firstOrNull { it.toIntOrNull() == season }
                ?: seasons.firstOrNull()
            LazyColumn(Modifier.weight(1f)) {
                item {
                    SeasonSelector(selected, seasons) { season = it.toIntOrNull() }
                }
                // The list is sorted by episode number so that the playback list and the indices
                // passed to the player line up. Without a selected season the list is empty.
                val sortedEpisodes = (selected?.let { episodes[it] }).orEmpty().sortedBy { it.episodeNum }
                items(sortedEpisodes) { ep ->
                    episodeItem(
                        ep,
                        vm.vodPlaybackOf(ep, show.cover),
                        onPlaySeries,
                        sortedEpisodes.map { e ->
                            vm.vodPlaybackOf(e, show.cover)
                        },
                        sortedEpisodes.indexOf(ep).coerceAtLeast(0),
                    )
                }
            }
        }
    }
}

/**
 * This is a dropdown button listing the raw season keys. It passes the picked key to onPick.
 */
@Composable
private fun SeasonSelector(
    current: String?,
    seasons: List<String>,
    onPick: (String) -> Unit,
) {
    var open by remember { mutableStateOf(false) }
    Box {
        Row(
            Modifier
                .height(40.dp)
                .clip(RoundedCornerShape(8.dp))
                .background(Color(0xFF1B1B2A))
                .border(1.dp, Color(0xFF30303C), RoundedCornerShape(8.dp))
                .clickable { open = !open }
                .padding(horizontal = 14.dp)
                .widthIn(min = 140.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // With no season available the label reads "Season". The menu items add the "Season "
            // prefix themselves.
            Text(
                current ?: "Season",
                color = Color(0xFFE0E0FF),
                fontSize = 14.sp,
                modifier = Modifier.fillMaxSize(),
            )
            Text("▾", color = Color(0xFF9B9BAA), fontSize = 12.sp)
        }
        DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
            seasons.forEach { s ->
                DropdownMenuItem(
                    text = { Text("Season $s") },
                    onClick = {
                        onPick(s)
                        open = false
                    },
                )
            }
        }
    }
}

/**
 * This is one episode row. Clicking it plays the whole season's playback list from this episode's
 * index.
 */
@Composable
private fun episodeItem(
    ep: SeriesEpisode,
    playback: VodPlayback,
    onPlaySeries: (List<VodPlayback>, Int) -> Unit,
    allPlayback: List<VodPlayback>,
    episodeIndexInSeason: Int,
) {
    // The same interaction source is given to clickable, so focus from a remote drives the
    // highlight below. The default indication is turned off because the background and border
    // already show focus.
    val interaction = remember { MutableInteractionSource() }
    val focused by interaction.collectIsFocusedAsState()
    Row(
        Modifier
            .fillMaxWidth()
            .padding(vertical = 4.dp)
            .clip(RoundedCornerShape(10.dp))
            .background(Color(0xFF13131D))
            .then(if (focused) Modifier.background(Color(0xFF23233A)) else Modifier)
            .then(
                if (focused) Modifier.border(2.dp, Color(0xFFFFC857), RoundedCornerShape(10.dp))
                else Modifier.border(1.dp, Color(0xFF24242E), RoundedCornerShape(10.dp)),
            )
            .clickable(interactionSource = interaction, indication = null, role = Role.Button) {
                onPlaySeries(allPlayback, episodeIndexInSeason)
            }
            .padding(12.dp),
    ) {
        Box(
            Modifier
                .size(width = 80.dp, height = 48.dp)
                .clip(RoundedCornerShape(6.dp))
                .background(Color(0xFF0B0B12)),
            contentAlignment = Alignment.Center,
        ) {
            // The big cover is preferred over the movie image. If it is null the movie image is
            // used, and when the chosen image is null or blank a play glyph is drawn instead.
            if ((ep.coverBig ?: ep.movieImage).isNullOrBlank()) {
                Text("▶", color = Color(0xFF95A1A9), fontSize = 16.sp)
            } else {
                AsyncImage(
                    model = ep.coverBig ?: ep.movieImage,
                    contentDescription = null,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop,
                )
            }
        }
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Text(
                text = buildString {
                    // This builds a label such as "1E5  Pilot" for season "1", episode 5. A blank
                    // season shows as "S?".
                    append(ep.seasonNum.ifBlank { "S?" })
                    append("E")
                    append(ep.episodeNum)
                    append("  ")
                    append(playback.title)
                },
                color = Color(0xFFE0E0FF),
                fontSize = 13.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            if (!ep.plot.isNullOrBlank()) {
                Text(ep.plot, color = Color(0xFF9B9BAA), fontSize = 12.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
            }
        }
    }
}
