package com.galrolin.iptv

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Every category row reads its hidden state under this one scope, whichever category is passed to
 * hiddenScopeFor.
 */
private var currentScope = "movies"

/* ============================ HELPERS ============================ */

/** Scope used to look up whether a category is hidden. */
private fun hiddenScopeFor(cat: Category): String = currentScope

/** Clears the saved position of a movie and plays it from the beginning. */
private fun playMovieFromStart(
    ctx: Context,
    model: MainViewModel,
    s: VodStream,
    onPlay: (VodPlayback) -> Unit,
) {
    val creds = model.creds ?: return
    // The saved position is cleared before playback starts, so a later resume under the same
    // "movie:<id>" key starts from zero.
    ResumeStore.clear(ctx, "movie:${s.streamId}")
    // Streams with no container extension are requested as mp4.
    val ext = s.containerExtension ?: "mp4"
    onPlay(VodPlayback(creds.movieUrl(s.streamId, ext), s.name, "movie:${s.streamId}", 0L, true))
}

/** Plays a movie, starting at [seekMs] when resuming is allowed. */
private fun movieResumePlayback(
    model: MainViewModel,
    onPlay: (VodPlayback) -> Unit,
    movieStream: VodStream,
    resumeAllowed: Boolean,
    seekMs: Long,
) {
    val creds = model.creds ?: return
    val ext = movieStream.containerExtension ?: "mp4"
    onPlay(
        VodPlayback(
            creds.movieUrl(movieStream.streamId, ext),
            movieStream.name,
            "movie:${movieStream.streamId}",
            if (resumeAllowed) seekMs else 0L,
        )
    )
}

/* ============================ CATEGORY ROW ============================ */

@Composable
fun VodCategoryItem(
    cat: Category,
    selected: Boolean,
    onClick: () -> Unit,
    onLongPress: () -> Unit,
    onMenu: (() -> Unit)? = null,
    label: String = cat.name,
) {
    var focused by remember { mutableStateOf(false) }
    // Selection takes priority over focus for the background, while the border follows focus
    // alone.
    val bg = when {
        selected -> Color(0xFF0A0D16)
        focused -> Color(0xFF1B2438)
        else -> Color.Transparent
    }
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .onFocusChanged { focused = it.isFocused }
            .onPreviewKeyEvent { e ->
                if (onMenu != null && e.key == Key.Menu && e.type == KeyEventType.KeyDown) {
                    onMenu(); true
                } else false
            }
            .combinedClickable(onLongClick = onLongPress, onClick = onClick),
        shape = MaterialTheme.shapes.medium,
        color = bg,
        border = if (focused) BorderStroke(2.dp, Color(0xFFFFC951)) else null,
    ) {
        Row {
            if (selected) {
                Box(Modifier.width(5.dp).fillMaxHeight().background(Color(0xFFFFC951)))
            }
            Text(
                text = label.ifBlank { cat.name },
                color = if (selected) Color(0xFFFFC951)
                else if (focused) Color(0xFFE8EEFC) else Color(0xFF8FA3C8),
                fontSize = 14.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.padding(horizontal = 14.dp, vertical = 10.dp).weight(1f),
            )
            if (CategoryPrefs.isHidden(hiddenScopeFor(cat), cat.id)) {
                Text("👁", fontSize = 12.sp, modifier = Modifier.padding(end = 10.dp))
            }
        }
    }
}

/* ============================ TRAILER ============================ */

/** Opens the movie's trailer on YouTube; failures to start the activity are ignored. */
private fun openTrailer(mv: VodStream, ctx: Context) {
    // runCatching swallows the exception thrown when no app can handle the link, so the screen
    // keeps running.
    runCatching {
        val intent = Intent(
            Intent.ACTION_VIEW,
            Uri.parse("https://www.youtube.com/watch?v=${mv.trailer}")
        )
        ctx.startActivity(intent)
    }
}
