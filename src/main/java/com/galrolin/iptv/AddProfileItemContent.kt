/*
 * Grid cell that shows the add-profile card. A click sets the shared showAdd flag to true, and
 * remember keeps that click lambda across recompositions.
 */
package com.galrolin.iptv

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

private class AddProfileItemContent(
    private val showAdd: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope) {
        AddProfileCard(
            onClick = remember { { showAdd.value = true } },
        )
    }
}
