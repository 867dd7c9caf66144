/*
 * Draws one episode row with three controls. A title button and a play badge both build a playback
 * list from the season's playlist and pass it, with idx, to onPlaySeries. A download button's
 * border, icon and click action follow dlState. Focus drives the colours: the title reads and
 * writes epFocused, which the caller owns, while the badge and the download button keep their own
 * remembered flags. The row does not track the download itself. It calls VodDownloader to start,
 * pause or resume by dlId, and redraws only when the caller passes a new dlState or dl.
 */
package com.galrolin.iptv

import android.content.Context
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.Movie
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

/**
 * -----------------------  EPISODE LIST + DOWNLOAD STATUS  ---------------------
 *
 * Fila de un episodio: el título reproduce la serie desde ese episodio, un
 * botón de reproducción a su derecha y, al final, un botón de descarga cuyo
 * borde refleja el estado de la descarga ("running", "paused", "done").
 */
@Composable
internal fun SeriesEpisodeRow(
    creds: CredStore.Creds?,
    context: Context,
    onPlaySeries: (List<VodPlayback>, Int) -> Unit,
    show: SeriesStream,
    activeSeason: String,
    dl: DownloadItem?,
    playlist: List<SeriesEpisode>,
    idx: Int,
    episode: SeriesEpisode,
    epResume: Long,
    epCanResume: Boolean,
    dlState: String,
    dlId: String,
    epTitle: String,
    epFocused: MutableState<Boolean>,
) {
    // Title and play badge both start series playback at idx, with the rest of the season queued.
    Row(verticalAlignment = Alignment.CenterVertically) {
        // Nombre del capítulo como botón de reproducción principal.
        Surface(
            onClick = {
                onPlaySeries(
                    buildPlaybackList(
                        playlist,
                        show,
                        activeSeason,
                        creds!!,
                        episode.id
                    ),
                    idx
                )
            },
            modifier = Modifier
                .weight(1f)
                .onFocusChanged { epFocused.value = it.isFocused || it.hasFocus },
            shape = RoundedCornerShape(10.dp),
            color = Color.Transparent,
            tonalElevation = 0.dp,
            shadowElevation = 0.dp,
            border = null,
        ) {
            // Inner content of the title button. It is padded and fills the width that weight(1f)
            // leaves after the badge and download controls.
            Row(
                verticalAlignment = Alignment.CenterVertically,
                modifier = Modifier
                    .padding(12.dp)
                    .fillMaxWidth(),
            ) {
                // Resume badge. When epCanResume is false it shrinks to 1.dp with a transparent
                // background, so the row keeps the same structure without showing anything.
                Box(
                    modifier = Modifier
                        .size(if (epCanResume) 44.dp else 1.dp)
                        .clip(CircleShape)
                        .background(if (epCanResume) IptvColors.AccentSoft else Color.Transparent),
                    contentAlignment = Alignment.Center,
                ) {
                    // Only resumable episodes get content inside the badge. The other branch
                    // leaves the 1.dp box empty.
                    if (epCanResume) {
                        // A positive epResume shows a progress ring with a movie icon. Zero or a
                        // negative value falls back to a plain refresh icon.
                        if (epResume > 0L) {
                            // epResume is read as a percentage and clamped. For example, 40 fills
                            // 0.4 of the ring, and 250 clamps to a full ring.
                            CircularProgressIndicator(
                                progress = { (epResume / 100f).coerceIn(0f, 1f) },
                                modifier = Modifier.size(38.dp),
                                color = IptvColors.Accent,
                                trackColor = IptvColors.PanelBorder,
                                strokeWidth = 3.dp,
                            )
                            Icon(
                                Icons.Default.Movie,
                                contentDescription = null,
                                tint = Color.White,
                                modifier = Modifier.size(16.dp),
                            )
                        } else {
                            Icon(
                                Icons.Default.Refresh,
                                contentDescription = null,
                                tint = IptvColors.Accent,
                                modifier = Modifier.size(18.dp),
                            )
                        }
                    }
                }
                // The gap collapses to zero when there is no badge, so the title starts at the
                // padding edge.
                Spacer(Modifier.width(if (epCanResume) 12.dp else 0.dp))
                // Colour and weight follow epFocused, which the Surface above sets when it or a
                // child holds focus.
                Text(
                    epTitle,
                    color = if (epFocused.value) IptvColors.Accent else Color.White,
                    fontWeight = if (epFocused.value) FontWeight.Bold else FontWeight.Medium,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
        // Keyed on episode.id, so the badge's focus flag resets when this slot shows a different
        // episode. The click repeats the title's action, so creds must be non-null when either
        // control is clicked, because creds!! throws otherwise.
        val badgeFocused = remember(episode.id) { mutableStateOf(false) }
        // Play badge. When focused, its colours invert: the background becomes Accent and the icon
        // turns dark.
        Surface(
            onClick = {
                onPlaySeries(
                    buildPlaybackList(
                        playlist,
                        show,
                        activeSeason,
                        creds!!,
                        episode.id
                    ),
                    idx
                )
            },
            modifier = Modifier.onFocusChanged { badgeFocused.value = it.isFocused || it.hasFocus },
            shape = RoundedCornerShape(8.dp),
            color = if (badgeFocused.value) IptvColors.Accent else Color(0xFF0B0E14),
            tonalElevation = 0.dp,
            shadowElevation = 0.dp,
            border = BorderStroke(1.dp, IptvColors.Accent),
        ) {
            // Fixed 34 by 28 box that keeps the badge the same size whatever the icon.
            Box(
                modifier = Modifier
                    .size(width = 34.dp, height = 28.dp)
                    .padding(2.dp),
                contentAlignment = Alignment.Center,
            ) {
                // The icon tint mirrors the badge background so it stays visible in both focus
                // states.
                Icon(
                    Icons.Default.PlayArrow,
                    contentDescription = null,
                    tint = if (badgeFocused.value) Color(0xFF0B0E14) else IptvColors.Accent,
                    modifier = Modifier.size(16.dp),
                )
            }
        }
        // Gap between the play badge and the download button.
        Spacer(Modifier.width(10.dp))
        // Remembered without a key, so the flag survives recompositions of this row.
        val dlFocused = remember { mutableStateOf(false) }
        // "running" and "paused" share the accent border, and "done" uses green. Any other value,
        // including an empty or unknown state, gets the neutral panel border and is treated as not
        // downloaded.
        val dlBorderColor = when (dlState) {
            "done" -> Color(0xFF6FCF9F)
            "running" -> IptvColors.Accent
            "paused" -> IptvColors.Accent
            else -> IptvColors.PanelBorder
        }
        // The click acts on the current dlState: "done" does nothing, "running" pauses, "paused"
        // resumes, and any other value starts a new download.
        Surface(
            onClick = {
                when (dlState) {
                    "done" -> Unit
                    "running" -> {
                        // Pauses the download by dlId only. The border and icon change after the
                        // caller passes a new dlState.
                        VodDownloader.pause(dlId)
                    }
                    "paused" -> {
                        // The downloader keeps the URL and resumes the .part file with Range.
                        VodDownloader.resume(context, dlId)
                    }
                    else -> {
                        // A blank container extension falls back to "mp4". The same ext goes into
                        // both the URL and the start call, so the file name and the stream agree.
                        val ext = episode.containerExtension.ifBlank { "mp4" }
                        // When creds is null, orEmpty passes an empty URL instead of throwing,
                        // unlike the play buttons.
                        VodDownloader.start(
                            context,
                            dlId,
                            buildEpisodeTitle(show, activeSeason, epTitle),
                            creds?.seriesUrl(episode.id, ext).orEmpty(),
                            ext,
                        )
                    }
                }
            },
            modifier = Modifier.onFocusChanged {
                // hasFocus also counts focus held by a descendant, not just by the Surface itself.
                dlFocused.value = it.isFocused || it.hasFocus
            },
            shape = RoundedCornerShape(8.dp),
            color = if (dlFocused.value) Color(0xFF1A2238) else Color(0xFF0B0E14),
            tonalElevation = 0.dp,
            shadowElevation = 0.dp,
            border = BorderStroke(1.dp, dlBorderColor),
        ) {
            // The icon follows the same dlState cases as the click handler, so each state shows
            // what a press will do.
            when {
                // Progress comes from dl, with a null dl counting as 0. For example, progress 65
                // draws 0.65 of the ring, and values outside 0 to 100 are clamped.
                dlState == "running" -> {
                    CircularProgressIndicator(
                        progress = { ((dl?.progress ?: 0) / 100f).coerceIn(0f, 1f) },
                        modifier = Modifier.size(18.dp),
                        color = IptvColors.Accent,
                        trackColor = IptvColors.PanelBorder,
                        strokeWidth = 2.dp,
                    )
                }
                // Paused downloads show the refresh icon, which matches a press that resumes.
                dlState == "paused" -> {
                    Icon(
                        Icons.Default.Refresh, null,
                        tint = IptvColors.Accent,
                        modifier = Modifier.size(16.dp),
                    )
                }
                // The green check matches the green border set for "done".
                dlState == "done" -> {
                    Icon(
                        Icons.Default.Check, null,
                        tint = Color(0xFF6FCF9F),
                        modifier = Modifier.size(16.dp),
                    )
                }
                else -> {
                    // The fallback icon for every state not handled above, which means a press
                    // starts a download.
                    Icon(
                        Icons.Default.Download, null,
                        tint = IptvColors.Accent,
                        modifier = Modifier.size(16.dp),
                    )
                }
            }
        }
        // Trailing gap after the download button at the row's end.
        Spacer(Modifier.width(14.dp))
    }
}

/** Download title of an episode, e.g. "Serie · S2 · Folge 5". */
internal fun buildEpisodeTitle(show: SeriesStream, season: String, epTitle: String): String =
    "${show.name} · S$season · $epTitle"

/** Colours of the episode rows. */
internal object IptvColors {
    /**
     * Main highlight colour, used for focused text, badges, progress rings and active download
     * borders.
     */
    val Accent = Color(0xFFFFC94D)
    /**
     * Same colour as Accent but at low alpha (0x33 of 0xFF), used as the resume badge background.
     */
    val AccentSoft = Color(0x33FFC94D)
    /**
     * Neutral colour, used for idle download borders and progress ring tracks.
     */
    val PanelBorder = Color(0xFF3A4666)
}
