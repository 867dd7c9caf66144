package com.galrolin.iptv

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// One movie tile with its poster, focus state, rating badge and title.
@Composable
fun MovieCard(
    movie: VodStream,
    onClick: () -> Unit,
    focusRequester: FocusRequester? = null,
) {
    var focused by remember { mutableStateOf(false) }
    // Keyed on the movie so a reused card drops the previous movie's looked-up poster instead of
    // showing it under a new title.
    var posterResolved by remember(movie) { mutableStateOf<String?>(null) }
    val realPoster = movie.poster()
    // Without a panel poster, fall back to the cover looked up via the TMDB id.
    val displayPoster = realPoster ?: posterResolved
    // Restarts, cancelling any lookup still running, when the movie changes. It runs only when the
    // panel gave no poster and a TMDB id is present, and the lookup runs on the IO dispatcher.
    LaunchedEffect(movie) {
        if (movie.poster() == null && !movie.tmdb.isNullOrBlank()) {
            posterResolved = withContext(Dispatchers.IO) { resolvePoster(movie, tmdbOnly = true) }
        }
    }
    // Order matters: focusRequester and onFocusChanged must come before clickable, whose focus
    // target they attach to and observe.
    Column(
        modifier = Modifier
            .then(if (focusRequester != null) Modifier.focusRequester(focusRequester) else Modifier)
            .onFocusChanged { focused = it.isFocused }
            .clickable(onClick = onClick),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .aspectRatio(2f / 3f)
                .border(if (focused) 3.dp else 0.dp, Color(0xFFFFC94D))
        ) {
            // The model stays null while the lookup is pending or when nothing was found.
            AsyncImage(
                model = displayPoster,
                contentDescription = movie.name,
                contentScale = ContentScale.Crop,
                modifier = Modifier.fillMaxSize()
            )
            // Rating ★ — a small coloured badge, shown only when the
            // stream has a positive rating.
            val rating = movie.rating5Based
            // Formatting uses the default locale, so 3.86 shows as "★ 3.9" or, in some locales, "★
            // 3,9".
            if (rating != null && rating > 0) {
                Text(
                    "★ " + "%.1f".format(rating),
                    modifier = Modifier
                        .align(Alignment.TopEnd)
                        .padding(6.dp)
                        .background(Color(0xFFFFC94D), RoundedCornerShape(6.dp))
                        .padding(horizontal = 6.dp, vertical = 2.dp),
                    color = Color(0xFF0B0E14),
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Bold,
                )
            }
            // Play ▶ badge on focus.
            if (focused) Text(
                "▶",
                modifier = Modifier
                    .align(Alignment.Center)
                    .background(Color(0xFFFFC94D), RoundedCornerShape(12.dp))
                    .padding(horizontal = 18.dp, vertical = 8.dp),
                color = Color(0xFF0B0E14),
                fontSize = 40.sp,
                fontWeight = FontWeight.Bold,
            )
        }
        // Long titles are cut to two lines with an ellipsis, so every card has the same maximum
        // height.
        Text(
            movie.name,
            // Yellow band behind the focused title.
            modifier = Modifier.fillMaxWidth()
                .then(if (focused) Modifier.background(Color(0xFFFFC94D)) else Modifier)
                .padding(10.dp),
            color = if (focused) Color(0xFF0B0E14) else Color(0xFFB8C4DE),
            fontSize = 13.sp,
            fontWeight = FontWeight.Bold,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
        )
    }
}
