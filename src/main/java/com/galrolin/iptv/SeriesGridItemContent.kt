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
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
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

/**
 * Content of one series grid cell: the poster with a focus border and a play badge,
 * and the title below it. Clicking opens the series.
 */
class SeriesGridItemContent(
    /**
     * Must hold SeriesStream objects, indexed by the grid index passed to invoke.
     */
    private val items: List<SeriesStream>,
    /**
     * Compared with each stream's seriesId; only the matching cell receives seriesRestoreFocus.
     */
    private val focusRestoreId: String?,
    private val seriesRestoreFocus: FocusRequester,
    private val onOpen: (SeriesStream) -> Unit,
) {
    /**
     * Composes the cell for items[index]. It reads focusState in several places, so a focus change
     * recomposes this cell.
     */
    @Composable
    operator fun invoke(scope: LazyGridItemScope, index: Int) {
        // Throws if index is out of range.
        val stream = items[index]

        // Remembered focus flag of this cell
        // Created once, false at first, and kept across recompositions of this cell.
        val focusState = remember { mutableStateOf(false) }

        // The cell of the series to restore focus to gets the restore requester
        val baseModifier = Modifier.then(
            if (stream.seriesId == focusRestoreId) Modifier.focusRequester(seriesRestoreFocus) else Modifier
        )
        // Captures only focusState, which is itself remembered, so one instance serves every
        // recomposition.
        val onFocusChanged = remember { FocusStateHandler(focusState) }
        // The requester and focus listener must stay before clickable so they act on the focus
        // target that clickable provides.
        val focusModifier = baseModifier.onFocusChanged(onFocusChanged)
        // Rebuilt when onOpen or the stream instance changes, so a click never opens a stale
        // stream.
        val onClick = remember(onOpen, stream) { SeriesOpenAction(onOpen, stream) }
        val columnModifier = focusModifier.clickable(onClick = onClick)

        // Children stack from the top and are aligned to the start edge.
        Column(columnModifier, verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            // Poster box, bordered while focused
            // aspectRatio 0.6666667 makes width to height 2:3, so a cell 120 dp wide gets a 180 dp
            // poster. The border is 3 dp only while focused and 0 otherwise.
            // Children sit at top start; minimum constraints are not passed on to them.
            Box(
                Modifier.fillMaxWidth().aspectRatio(2f / 3f)
                    .border(if (focusState.value) 3.dp else 0.dp, Color(0xFFFFC94D)),
                contentAlignment = Alignment.TopStart,
            ) {
                // The series name doubles as the image's content description; crop fills the 2:3 box
                // without distorting the cover.
                AsyncImage(
                    model = stream.cover,
                    contentDescription = stream.name,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop,
                )

                // Play badge in the middle of the focused poster
                // Shown only while focused.
                if (focusState.value) {
                    Text(
                        "\u25b6",
                        modifier = Modifier.align(Alignment.Center)
                            .background(Color(0xFFFFC94D), RoundedCornerShape(12.dp))
                            .padding(horizontal = 18.dp, vertical = 8.dp),
                        color = Color(0xFF0B0E14),
                        fontSize = 40.sp,
                        fontWeight = FontWeight.Bold,
                    )
                }
            }

            // Title, highlighted while focused
            // Reading focusState here ties the title color to focus changes.
            // At most two lines, cut with an ellipsis. The focused background is applied before the 10
            // dp padding, so it also covers the padding.
            Text(
                stream.name,
                modifier = Modifier.fillMaxWidth()
                    .then(if (focusState.value) Modifier.background(Color(0xFFFFC94D)) else Modifier)
                    .padding(10.dp),
                color = if (focusState.value) Color(0xFF0B0E14) else Color(0xFFB8C4DE),
                fontSize = 13.sp,
                fontWeight = FontWeight.Bold,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}
