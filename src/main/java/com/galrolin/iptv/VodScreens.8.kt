package com.galrolin.iptv

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import androidx.compose.runtime.LaunchedEffect

/**
 * Movie detail screen: poster, title, year, rating, play and download actions,
 * and the description.
 */
@Composable
fun MovieDetail(vm: MainViewModel, movie: VodStream, onPlay: (VodPlayback) -> Unit, onBack: () -> Unit) {
    val context = LocalContext.current
    // This requester is attached to the main play button. requestFocus is wrapped in runCatching
    // because it throws if the requester isn't attached yet.
    val focusRequester = remember { FocusRequester() }

    // Metadata for the detail view (plot, tagline, runtime, genres), fetched on the IO
    // dispatcher whenever the stream changes. The description area shows a placeholder
    // while it loads or when nothing is found.
    var meta by remember { mutableStateOf<TmdbMeta.MovieMeta?>(null) }
    // Flipped only after the fetch below completes, so a title with nothing to
    // find can be told apart from one that's still loading.
    var tmdbAttempted by remember { mutableStateOf(false) }
    // Keyed on the stream id so the fetch runs again for a different movie but not on
    // recomposition.
    LaunchedEffect(movie.streamId) {
        meta = withContext(Dispatchers.IO) {
            fetchMovieMeta(movie)
        }
        // Set only after meta is assigned. The else branch below reads this flag to pick "loading"
        // or "not found".
        tmdbAttempted = true
    }
    // Give the Play button focus so a remote OK triggers playback.
    LaunchedEffect(Unit) { delay(120); runCatching { focusRequester.requestFocus() } }
    Row(modifier = Modifier.fillMaxSize().background(Color(0xFF0B0E14)).padding(40.dp)) {
        Box(
            modifier = Modifier.width(320.dp).aspectRatio(2f / 3f).clip(RoundedCornerShape(16.dp)).background(Color(0xFF141A2A)),
            contentAlignment = Alignment.TopStart
        ) {
            AsyncImage(movie.poster(), contentDescription = movie.name, modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
        }
        Spacer(Modifier.width(40.dp))
        // Takes all width left after the 320 dp poster and the 40 dp spacer.
        Column(Modifier.weight(1f)) {
            TextButton(onClick = onBack, modifier = Modifier.align(Alignment.Start)) { Text("‹  Zurück", color = Color(0xFFFFC94D)) }
            Spacer(Modifier.height(8.dp))
            Text(movie.name, color = Color(0xFFE8EEFC), fontSize = 28.sp, fontWeight = FontWeight.Bold, maxLines = 2, overflow = TextOverflow.Ellipsis)
            Spacer(Modifier.height(10.dp))
            // Badge row: year, category and rating.
            Row(horizontalArrangement = Arrangement.spacedBy(16.dp), verticalAlignment = Alignment.CenterVertically) {
                val year = movieYear(movie)
                // An empty year or category is left out rather than shown as a blank badge.
                if (year.isNotBlank()) Text(year, color = Color(0xFF6B7A99), fontSize = 15.sp)
                if (movie.categoryName.isNotBlank()) Text(movie.categoryName, color = Color(0xFF6B7A99), fontSize = 15.sp)
                // Score on the 0–5 scale, shown as a "★ x.x" badge when positive.
                val rating5 = movie.rating5Based
                // A null, zero or negative rating hides the badge. String.format uses the default
                // locale, so a German device shows "★ 4,5", not "★ 4.5".
                if (rating5 != null && rating5 > 0) {
                    Text(
                        "★ ${String.format("%.1f", rating5)}",
                        color = Color(0xFF0B0E14), fontSize = 14.sp, fontWeight = FontWeight.Bold,
                        modifier = Modifier.background(Color(0xFFFFC94D), RoundedCornerShape(6.dp)).padding(horizontal = 8.dp, vertical = 3.dp)
                    )
                }
            }
            Spacer(Modifier.height(18.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(14.dp)) {
                // The same "movie:<streamId>" string is the download id used below, so a movie's
                // resume and download entries share one key.
                val movieResumeKey = "movie:${movie.streamId}"
                // remember keyed on the stream id so the store isn't re-read on every
                // recomposition.
                val resumePos = remember(movie.streamId) { ResumeStore.position(context, movieResumeKey) }
                // Positions are in milliseconds, so resuming is offered only past 30 seconds. A
                // position of 30_000 or less starts from the beginning with the plain "Abspielen"
                // label.
                val canResume = resumePos > 30_000L
                // Main play/resume button. Label flips to "Fortsetzen" when there's a saved position.
                Surface(
                    onClick = { startPlayback(vm, onPlay, movie, canResume, resumePos) },
                    modifier = Modifier.focusRequester(focusRequester),
                    shape = RoundedCornerShape(12.dp),
                    color = Color(0xFFFFC94D)
                ) {
                    Column(
                        modifier = Modifier.padding(horizontal = 28.dp, vertical = 13.dp),
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        Text(
                            if (canResume) "▶ Fortsetzen" else "▶ Abspielen",
                            color = Color(0xFF0B0E14), fontSize = 17.sp, fontWeight = FontWeight.Bold
                        )
                        // Integer division truncates the minutes: 95_000 ms shows "bei 1 Min", and
                        // 45_000 ms shows "bei 0 Min".
                        if (canResume) {
                            // Only shown when there IS a resume point — no hint on first play.
                            Text(
                                "bei ${resumePos / 60_000} Min",
                                color = Color(0xFF5C3A00), fontSize = 12.sp,
                                fontWeight = FontWeight.SemiBold
                            )
                        }
                    }
                }
                // "Abspielen" restart button — only shown when there IS a saved position.
                if (canResume) {
                    // Restarts from the beginning instead of the saved position. It is shown only
                    // alongside the resume button.
                    Surface(
                        onClick = { playFromBeginning(vm, context, movie, onPlay) },
                        shape = RoundedCornerShape(12.dp),
                        color = Color(0xFF141A2A),
                        border = BorderStroke(1.dp, Color(0xFFFFC94D))
                    ) {
                        Text("▶  Abspielen", color = Color(0xFFE8EEFC), fontSize = 17.sp, fontWeight = FontWeight.Bold,
                            modifier = Modifier.padding(horizontal = 28.dp, vertical = 13.dp))
                    }
                }
                // Trailer button — only shown when the stream has a trailer.
                if (movie.hasTrailer()) {
                    Surface(
                        onClick = { openTrailerLink(this@Row, movie, context) },
                        shape = RoundedCornerShape(12.dp),
                        color = Color(0xFF141A2A),
                        border = BorderStroke(1.dp, Color(0xFFFFC94D))
                    ) {
                        Text("▶ Trailer", color = Color(0xFFE8EEFC), fontSize = 17.sp, fontWeight = FontWeight.Bold,
                            modifier = Modifier.padding(horizontal = 28.dp, vertical = 13.dp))
                    }
                }
                // Download button — start, pause or resume the movie download.
                val dl = VodDownloader.items.firstOrNull { it.id == "movie:${movie.streamId}" }
                // Any status other than complete, running or paused counts as "error". Clicking it
                // then calls start again, the same as the idle case.
                val dlState = when {
                    dl == null -> "idle"
                    dl.status == "complete" -> "done"
                    dl.status == "running" -> "running"
                    dl.status == "paused" -> "paused"
                    else -> "error"
                }
                Surface(
                    onClick = {
                        vm.creds?.let { c ->
                            val ext = movie.containerExtension ?: "mp4"
                            // Without a container extension, "mp4" is used for both the URL and
                            // the download.
                            val playUrl = c.movieUrl(movie.streamId, ext)
                            // Nothing happens without credentials, and a finished download ignores
                            // clicks.
                            when (dlState) {
                                "running" -> VodDownloader.pause("movie:${movie.streamId}")
                                "paused" -> VodDownloader.resume(context, "movie:${movie.streamId}")
                                "done" -> Unit
                                else -> VodDownloader.start(context, "movie:${movie.streamId}", movie.name, playUrl, ext)
                            }
                        }
                    },
                    shape = RoundedCornerShape(12.dp),
                    color = Color(0xFF141A2A),
                    border = BorderStroke(1.dp, Color(0xFF3A4666))
                ) {
                    Row(Modifier.padding(horizontal = 28.dp, vertical = 13.dp), verticalAlignment = Alignment.CenterVertically) {
                        // Progress is a 0–1 fraction shown as a truncated percent, so 0.456 shows
                        // "45%".
                        val label = when (dlState) {
                            "done" -> "✓ Heruntergeladen"
                            "running" -> "⏸ ${dl?.let { (it.progress * 100).toInt() } ?: 0}%"
                            "paused" -> "▶ Fortsetzen"
                            "error" -> "⚠ Erneut versuchen"
                            else -> "⬇ Herunterladen"
                        }
                        // Only a finished download gets the green label.
                        val labelColor = if (dlState == "done") Color(0xFF6FCF9F) else Color(0xFFE8EEFC)
                        Text(label, color = labelColor, fontSize = 17.sp, fontWeight = FontWeight.Bold)
                    }
                }
            }
            Spacer(Modifier.height(20.dp))
            // Meta details: tagline, runtime and genre badges above the overview text.
            // Without an overview, a placeholder tells whether the description is still
            // loading, wasn't found, or isn't offered by the provider.
            when {
                // Branch order matters. Fetched metadata with an overview wins even when the
                // stream carries no tmdb value. Without it, a blank tmdb value gets the fixed "not
                // offered" text, whatever the fetch state.
                meta?.overview != null -> {
                    // tagline — italic teaser line
                    meta?.tagline?.let { tagline ->
                        Text(tagline, color = Color(0xFFFFC94D), fontSize = 15.sp, fontStyle = FontStyle.Italic)
                        Spacer(Modifier.height(6.dp))
                    }
                    // runtime + genre badges
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                        // The runtime badge is omitted when the metadata has no runtime.
                        meta?.runtime?.let { rt ->
                            Text(
                                "$rt Min",
                                color = Color(0xFF0B0E14), fontSize = 12.sp, fontWeight = FontWeight.Bold,
                                modifier = Modifier.background(Color(0xFF55648A), RoundedCornerShape(6.dp)).padding(horizontal = 8.dp, vertical = 3.dp)
                            )
                        }
                        // Shows at most the first three genres. A null genre list shows none.
                        meta?.genres?.take(3)?.forEach { genre ->
                            Text(
                                genre,
                                color = Color(0xFF8FA3C8), fontSize = 12.sp,
                                modifier = Modifier.background(Color(0xFF141A2A), RoundedCornerShape(6.dp)).padding(horizontal = 8.dp, vertical = 3.dp)
                            )
                        }
                    }
                    Spacer(Modifier.height(12.dp))
                    // overview — the plot text
                    Text(meta?.overview ?: "", color = Color(0xFFB8C4DE), fontSize = 15.sp, lineHeight = 22.sp)
                }
                // This text does not depend on tmdbAttempted, so it appears at once without
                // waiting for the fetch.
                movie.tmdb.isNullOrBlank() ->
                    Text("Dieser Anbieter liefert keine Inhaltsbeschreibung für diesen Titel.", color = Color(0xFF55648A), fontSize = 14.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
                else ->
                    Text(
                        if (tmdbAttempted) "Keine Beschreibung zu diesem Titel gefunden." else "Beschreibung wird geladen…",
                        color = Color(0xFF55648A), fontSize = 14.sp
                    )
            }
        }
    }
}
