/*
 * Shows the movie at the given index as a card, and a click on it hands that movie to onOpen.
 */
package com.galrolin.iptv

import androidx.compose.runtime.Composable
import androidx.compose.ui.focus.FocusRequester

@Composable
fun GridStreamItem(
                                    index: Int,
                                    moviesList: List<VodStream>,
                                    focusRestoreId: String?,
                                    onOpen: (VodStream) -> Unit,
                                    restoreFocus: FocusRequester,
                                ) {
    val stream = moviesList[index]
    // Only a card whose stream id equals focusRestoreId gets restoreFocus, and all other cards get
    // null.
    MovieCard(movie = stream, onClick = { onOpen(stream) }, focusRequester = if (stream.streamId == focusRestoreId) restoreFocus else null)
}
