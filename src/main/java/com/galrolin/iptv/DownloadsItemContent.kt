/*
 * Draws one row of the downloads list for the item at a given index. The row shows the title, the
 * downloaded size in MB, a Play control and a Delete button. Play turns the local file into a
 * VodPlayback and hands it to onPlay. Delete only stores the item in deleteConfirmFor, so the
 * actual removal waits on whatever watches that state.
 */
package com.galrolin.iptv

import android.content.Context
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal class DownloadsItemContent(
    private val items: List<DownloadItem>,
    private val ctx: Context,
    private val onPlay: (VodPlayback) -> Unit,
    private val deleteConfirmFor: MutableState<DownloadItem?>,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // Index must lie within items, or this throws.
        val d = items[index]
        // localFile can return null. That null is checked both for enabling Play and inside its
        // click handler, so a missing file makes Play a no-op.
        val file = VodDownloader.localFile(ctx, d.id)
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 10.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // A weight of 1f takes all the width left after the fixed-size controls. Long titles
            // therefore ellipsize instead of pushing Play and Delete off the row.
            Column(
                modifier = Modifier.weight(1f),
            ) {
                Text(
                    d.title,
                    color = Color(0xFFE8EEFC),
                    fontSize = 15.sp,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                Spacer(Modifier.height(3.dp))
                // Integer division truncates toward zero. For example, 5,000,000 bytes / 1,048,576
                // = 4, shown as "4 MB". Anything under 1,048,576 bytes shows "0 MB".
                Text(
                    "✓ offline · ${d.downloadedBytes / (1024 * 1024)} MB",
                    color = Color(0xFF6FCF9F),
                    fontSize = 12.sp,
                )
            }
            Spacer(Modifier.width(16.dp))
            Surface(
                onClick = {
                    if (file != null) {
                        // Playback uses the file's URI string, a key built from the download id,
                        // and a start position of 0. A downloaded item therefore always starts
                        // from the beginning.
                        onPlay(
                            VodPlayback(
                                url = file.toURI().toString(),
                                title = d.title,
                                key = "vod:download:${d.id}",
                                startPosMs = 0L,
                            )
                        )
                    }
                },
                enabled = file != null,
                shape = RoundedCornerShape(10.dp),
                color = Color(0xFF141A2A),
                border = BorderStroke(1.dp, Color(0xFFFFC94D)),
            ) {
                Text(
                    "Play",
                    color = Color(0xFFE0E0E0),
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Medium,
                )
            }
            Spacer(Modifier.width(10.dp))
            // This does not delete. It records the item as awaiting confirmation, replacing any
            // earlier pending item.
            TextButton(onClick = { deleteConfirmFor.value = d }) {
                Text("Delete", color = Color(0xFFFF7A7A))
            }
        }
    }
}
