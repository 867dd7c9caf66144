package com.galrolin.iptv

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.text.font.FontWeight

// Small state accessors used by the series grid and the builder that fills its lazy column.

private fun readSeriesGridTitle(state: androidx.compose.runtime.MutableState<String>) = state.value

private fun readSeriesGridFlagA(state: androidx.compose.runtime.MutableState<Boolean>) = state.value

/**
 * Writes go straight to state.value, so composables reading this state recompose.
 */
private fun writeSeriesGridFlagA(state: androidx.compose.runtime.MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readSeriesGridFlagB(state: androidx.compose.runtime.MutableState<Boolean>) = state.value

private fun writeSeriesGridFlagB(state: androidx.compose.runtime.MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readSeriesGridFlagC(state: androidx.compose.runtime.MutableState<Boolean>) = state.value

private fun writeSeriesGridFlagC(state: androidx.compose.runtime.MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readSeriesGridIndex(state: androidx.compose.runtime.MutableState<Int>) = state.value

private fun writeSeriesGridIndex(state: androidx.compose.runtime.MutableState<Int>, value: Int) {
    state.value = value
}

private fun readSeriesGridCategory(state: androidx.compose.runtime.MutableState<Category>) = state.value

// Fills the series lazy column: a search field first, then one row per entry.
private fun buildSeriesGridItems(
    grouped: List<SeriesEntry>,
    query: String,
    onQueryChange: (String) -> Unit,
    firstItemRequester: FocusRequester,
    selected: androidx.compose.runtime.MutableState<SeriesEntry?>,
    listScope: androidx.compose.foundation.lazy.LazyListScope
) {
    // The search field is always item 0, so entries start at list index 1. It carries
    // firstItemRequester so that focus requests land on the field.
    listScope.item {
        OutlinedTextField(
            value = query,
            onValueChange = onQueryChange,
            singleLine = true,
            modifier = Modifier.fillMaxWidth().focusRequester(firstItemRequester)
        )
    }
    // A click stores the entry first, then clears the query through the same callback the search
    // field uses. With an empty grouped list, only the search field is shown.
    listScope.items(grouped) { entity ->
        TextButton(
            onClick = {
                selected.value = entity
                onQueryChange("")
            },
            modifier = Modifier.fillMaxWidth()
        ) {
            Text(
                text = entity.name,
                fontWeight = if (query.isNotEmpty() && entity.name.contains(query, ignoreCase = true)) {
                    FontWeight.Bold
                } else {
                    FontWeight.Normal
                }
            )
        }
    }
}

private fun readSeriesGridNestedFlag(state: androidx.compose.runtime.MutableState<Boolean>) = state.value

private fun writeSeriesGridNestedFlag(state: androidx.compose.runtime.MutableState<Boolean>, value: Boolean) {
    state.value = value
}
