package com.galrolin.iptv

import androidx.compose.runtime.MutableState

// Small helpers that read or write Compose state cells used by the VOD screens.
private fun downloadItemValue(state: MutableState<DownloadItem>): DownloadItem = state.value

private fun setMovieGridQuery(state: MutableState<String>, query: String) { state.value = query }

/**
 * Inline without a lambda parameter draws a compiler warning, suppressed here; the body is copied
 * into callers, which need recompiling after changes.
 */
@Suppress("NOTHING_TO_INLINE")
inline fun setMovieGridCategory(state: MutableState<Category>, category: Category) { state.value = category }

private fun setMovieCardText(state: MutableState<String>, text: String) { state.value = text }

private fun setSeriesGridQuery(state: MutableState<String>, query: String) { state.value = query }

@Suppress("NOTHING_TO_INLINE")
inline fun setSeriesGridCategory(state: MutableState<Category>, category: Category) { state.value = category }

private fun setSeriesDetailInfo(state: MutableState<SeriesInfo>, info: SeriesInfo) { state.value = info }

@Suppress("NOTHING_TO_INLINE")
inline fun setSeriesDetailSeason(state: MutableState<Int>, season: Int) { state.value = season }

/**
 * The cell is nullable but the argument is not, so this setter can fill the cell but never clear
 * it.
 */
private fun setMovieDetailMeta(state: MutableState<TmdbMeta.MovieMeta?>, meta: TmdbMeta.MovieMeta) { state.value = meta }

@Suppress("NOTHING_TO_INLINE")
inline fun setCategoryMenuSelection(state: MutableState<Set<String>>, selection: Set<String>) { state.value = selection }

@Suppress("NOTHING_TO_INLINE")
inline fun setCategoryMenuText(state: MutableState<String>, text: String) { state.value = text }

/**
 * Like the meta setter, this cannot reset the cell to null.
 */
@Suppress("NOTHING_TO_INLINE")
inline fun setDownloadsItem(state: MutableState<DownloadItem?>, item: DownloadItem) { state.value = item }
