package com.galrolin.iptv

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.focus.FocusRequester

/**
 * Writing through the setters below makes composables that read the same state recompose.
 */
private fun movieGridQuery(it: MutableState<String>): String = it.value

private fun movieGridFirstFlag(it: MutableState<Boolean>): Boolean = it.value

private fun movieGridFirstFlag(it: MutableState<Boolean>, b: Boolean) {
    it.value = b
}

private fun movieGridSecondFlag(it: MutableState<Boolean>): Boolean = it.value

private fun movieGridSecondFlag(it: MutableState<Boolean>, b: Boolean) {
    it.value = b
}

private fun movieGridIndex(it: MutableState<Int>): Int = it.value

private fun movieGridIndex(it: MutableState<Int>, i: Int) {
    it.value = i
}

private fun movieGridInnerFlag(it: MutableState<Boolean>): Boolean = it.value

private fun movieGridInnerFlag(it: MutableState<Boolean>, b: Boolean) {
    it.value = b
}

private fun movieGridCategory(it: MutableState<Category>): Category = it.value

// Fills the movie list: one header item, then one item per movie (no keys, default content type).
@Suppress("UNCHECKED_CAST")
private fun movieGridItems(
    movies: List<*>,
    watchState: String,
    onPlay: Function1<*, *>,
    focus: FocusRequester,
    searchBarVisible: MutableState<*>,
    lazyColumn: LazyListScope
) {
    // The header always comes first, so movie i sits at list index i + 1.
    lazyColumn.item(
        null,
        null,
        composableLambdaInstance(
            185794458, true,
            `VodScreensKt$MovieGrid$2$5$1$1$1`(watchState, onPlay, focus)
        ) as @Composable LazyItemScope.() -> Unit
    )
    // The content type of each row is worked out from this function and the movie list.
    val contentTypeOf =
        `VodScreensKt$MovieGrid$lambda$56$lambda$55$lambda$47$lambda$46$$inlined$items$default$1`.INSTANCE as Function1<Any?, Any?>
    // No keys are given, so each movie row is tied to its position: if the list is reordered,
    // remembered row state follows the index rather than the movie. An empty list still leaves the
    // header.
    lazyColumn.items(
        movies.size,
        null,
        `VodScreensKt$MovieGrid$lambda$56$lambda$55$lambda$47$lambda$46$$inlined$items$default$3`(
            contentTypeOf,
            movies
        ) as (Int) -> Any?,
        composableLambdaInstance(
            -632812321, true,
            `VodScreensKt$MovieGrid$lambda$56$lambda$55$lambda$47$lambda$46$$inlined$items$default$4`(
                movies,
                watchState,
                onPlay,
                searchBarVisible
            )
        ) as @Composable LazyItemScope.(Int) -> Unit
    )
}
