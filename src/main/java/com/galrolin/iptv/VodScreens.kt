/*
 * Compose screens for browsing and playing on-demand content: a movie grid and a series grid, each
 * with a category column, a local search and focus restore on return; movie and series detail
 * screens; a downloads list; and the dialogs that manage category order, names and visibility. The
 * grids pass the scope strings "movies" or "series" to CategoryPrefs, and rerun their filters
 * through a counter bumped when a category dialog closes. Movie playback, resume and downloads all
 * use the key "movie:<streamId>", so ResumeStore, VodDownloader and VodPlayback refer to the same
 * title. Series episodes use "series:<episodeId>". Network and store reads run on the IO
 * dispatcher inside LaunchedEffect blocks. Focus moves go through FocusRequester after short
 * delays, wrapped in runCatching.
 */
package com.galrolin.iptv

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.layout.ContentScale
import coil.compose.AsyncImage
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import java.util.Calendar
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontStyle
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.foundation.focusable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.lazy.grid.items as gridItems
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.heightIn
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import android.content.SharedPreferences
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.lifecycle.viewmodel.compose.viewModel

/**
 * Movie browser: a header with title, count, collapsible search, exit and settings; a category
 * column on the left; and a poster grid on the right, filtered by category, hidden categories and
 * the search text. When restoreStreamId names a movie in the filtered list, the grid scrolls to it
 * and focuses it. Otherwise focus goes to the first category entry.
 */
@OptIn(ExperimentalMaterial3Api::class)

@Composable
fun MovieGrid(
    vm: MainViewModel,
    categories: List<Category>,
    movies: List<VodStream>,
    selectedCategoryId: String?,
    onSelectCategory: (String?) -> Unit,
    onOpen: (VodStream) -> Unit,
    restoreStreamId: String? = null,
    onBack: () -> Unit,
    onOpenSettings: () -> Unit
) {
    // The query uses rememberSaveable, so it survives a configuration change. The open and focus
    // flags use plain remember and start false again. After a rotation the field is collapsed, but
    // the placeholder still shows the kept query and the list stays filtered.
    var query by rememberSaveable { mutableStateOf("") }
    // searchOpen decides whether the real text field exists; searchFocused mirrors that field's
    // focus. The two effects further down combine them to open the field with focus and to
    // collapse it once focus leaves.
    var searchOpen by remember { mutableStateOf(false) }
    var searchFocused by remember { mutableStateOf(false) }
    val searchFocus = remember { FocusRequester() }
    // The grid state is hoisted here so the restore effect can scroll the grid before it asks a
    // card for focus.
    val gridState = androidx.compose.foundation.lazy.grid.rememberLazyGridState()
    // Focus target for returning from a movie to the grid.
    val restoreFocus = remember { FocusRequester() }
    // Below 1000 dp of screen width the category column shrinks from 300 dp to 240 dp, leaving
    // more room for poster columns.
    val compact = LocalConfiguration.current.screenWidthDp < 1000

    // Bumped when Categories settings change so the list re-filters.
    var bump by remember { mutableStateOf(0) }

    // Recomputed only when one of the four keys changes. bump is a key because CategoryPrefs is
    // read inside this block, and without it a hide made in the category dialog would not show
    // until another key changed. Example: with no category selected, hidden = {"7"} and query
    // "matrix", a movie in category "7" is dropped even if its name matches.
    val filtered = remember(movies, query, selectedCategoryId, bump) {
        val base = when {
            // An explicit category selection bypasses the hidden list, so a hidden category still
            // shows its movies when picked directly.
            selectedCategoryId != null -> movies.filter { it.categoryId == selectedCategoryId }
            else -> {
                // Hidden categories only filter the "all" view; an empty set skips the extra pass
                // over the list.
                val hidden = CategoryPrefs.hiddenIds("movies")
                if (hidden.isEmpty()) movies else movies.filter { it.categoryId !in hidden }
            }
        }
        // A blank query, including one of spaces only, keeps every movie; otherwise the match is a
        // case-insensitive substring of the name.
        if (query.isBlank()) base else base.filter { it.name.contains(query, ignoreCase = true) }
    }
    // Gives -1 when restoreStreamId is null, or when that movie is not in the current filtered
    // list, for example because the saved query or another category excludes it.
    val restoredIndex = filtered.indexOfFirst { it.streamId == restoreStreamId }
    val firstCategoryFocus = remember { FocusRequester() }

    // Returning from the player should always put the user back into the
    // content browsing flow. Only restore card focus if they came from a card.
    val searchActive = searchOpen || searchFocused
    // Keyed on restoreStreamId alone, so it runs on entry and whenever the returned-from movie
    // changes, not when the list or the search changes. searchActive and restoredIndex are the
    // values from the composition that launched it. The 150 ms wait lets the lazy column and grid
    // lay out so the requesters are attached, and runCatching absorbs the failure if one still is
    // not.
    LaunchedEffect(restoreStreamId) {
        if (searchActive) return@LaunchedEffect
        if (restoredIndex < 0) {
            delay(150)
            runCatching { firstCategoryFocus.requestFocus() }
            return@LaunchedEffect
        }
        delay(150)
        runCatching {
            // Scrolling first brings the card into composition so the requester that
            // GridStreamItem attaches to it exists before focus is requested.
            gridState.scrollToItem(restoredIndex.coerceAtLeast(0))
            restoreFocus.requestFocus()
        }
    }

    Column(Modifier.fillMaxSize()) {
        // --- Header row: Title | search-expand | Exit | Settings ---
        Row(
            modifier = Modifier.padding(horizontal = 32.dp, vertical = 20.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The weighted column takes all remaining width, pushing search and buttons to the
            // right edge.
            Column(Modifier.weight(1f)) {
                Text(
                    "Filme",
                    color = Color(0xFFE8EEFC),
                    fontSize = 24.sp, fontWeight = FontWeight.Bold
                )
                // The count follows the filtered list, so it drops as the search text or category
                // narrows the grid.
                Text("${filtered.size} Filme", color = Color(0xFF6B7A99), fontSize = 12.sp)
            }

            // While search is open, show the real text field; otherwise a
            // clickable placeholder that opens it.
            if (searchOpen) {
                // Typing updates query directly, which reruns the filter on every keystroke; there
                // is no network call involved.
                OutlinedTextField(
                    value = query,
                    onValueChange = { query = it },
                    modifier = Modifier
                        .width(340.dp)
                        .focusRequester(searchFocus)
                        .onFocusChanged { searchFocused = it.isFocused },
                    singleLine = true,
                    placeholder = { Text("Film suchen…") },
                    shape = MaterialTheme.shapes.extraLarge,
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedBorderColor = Color(0xFFFFC94D),
                        unfocusedBorderColor = Color(0xFF232C42)
                    )
                )
            } else {
                // Clicking opens the OutlinedTextField, which then takes focus
                // for typing.
                var focused by remember { mutableStateOf(false) }
                val shape = MaterialTheme.shapes.extraLarge
                // The collapsed placeholder tracks its own focus to draw a 3 dp gold border and a
                // lighter fill, since a remote has no hover state to show where focus is.
                Surface(
                    onClick = { searchOpen = true },
                    modifier = Modifier
                        .width(300.dp)
                        .onFocusChanged { focused = it.isFocused },
                    shape = shape,
                    color = if (focused) Color(0xFF232C42) else Color(0xFF0B0E14),
                    border = BorderStroke(
                        if (focused) 3.dp else 1.dp,
                        if (focused) Color(0xFFFFC94D)
                        else Color(0xFF232C42)
                    )
                ) {
                    Row(
                        modifier = Modifier.padding(horizontal = 18.dp, vertical = 13.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Text("🔍", color = Color(0xFF6B7A99), fontSize = 15.sp)
                        Spacer(Modifier.width(10.dp))
                        // Shows the active query instead of the hint, so the user can see a filter
                        // is in effect even while the field is collapsed.
                        Text(
                            query.ifBlank { "Film suchen…" },
                            color = if (query.isBlank()) Color(0xFF6B7A99)
                            else Color(0xFFE8EEFC),
                            fontSize = 15.sp,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis
                        )
                    }
                }
            }
            Spacer(Modifier.width(14.dp))
            // Exit goes back through onBack; the star button hands off to onOpenSettings.
            TextButton(onClick = onBack) {
                Text("✕", color = Color(0xFFFBFBFC), fontWeight = FontWeight.Medium)
            }
            TextButton(onClick = onOpenSettings) {
                Text("✦", color = Color(0xFFFBFBFC), fontWeight = FontWeight.Medium)
            }
        }

        // Move focus into the field shortly after it appears.
        LaunchedEffect(searchOpen) {
            // The 100 ms delay gives the newly added text field time to attach its focus
            // requester; runCatching covers the case where it still is not placed.
            if (searchOpen) {
                delay(100)
                runCatching { searchFocus.requestFocus() }
            }
        }
        // Collapse the field shortly after it loses focus.
        LaunchedEffect(searchFocused) {
            // Keyed on searchFocused, so opening the field does not trigger a collapse by itself.
            // It acts only after the field has had focus and lost it. After the 200 ms grace
            // period the state is read again, so focus that comes straight back keeps the field
            // open.
            if (!searchFocused && searchOpen) {
                delay(200)
                if (!searchFocused) searchOpen = false
            }
        }

        // The spinner is shown only while loading with nothing to display. Once any movies are
        // present, the grid is drawn even if loading continues.
        if (vm.vodLoading && movies.isEmpty()) {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(color = Color(0xFFFFC94D))
            }
        } else {
            Row(Modifier.fillMaxSize()) {
                // Non-null while the category menu is open for the long-pressed or menu-keyed
                // category.
                var menuCategory by remember { mutableStateOf<Category?>(null) }

                // Left: category list
                val usedCategories = remember(categories, menuCategory) {
                    // Keyed on menuCategory as well, so the order and labels are read from
                    // CategoryPrefs again each time the menu opens or closes.
                    CategoryPrefs.applyTo("movies", categories)
                }
                LazyColumn(
                    modifier = Modifier
                        .width(if (compact) 240.dp else 300.dp)
                        .fillMaxHeight()
                        .background(Color(0xFF11172A))
                        .padding(vertical = 14.dp)
                ) {
                    // Builds the "all" entry with firstCategoryFocus and one row per category.
                    // Long press and the menu key both set menuCategory.
                    categoryItems(
                        usedCategories,
                        selectedCategoryId,
                        onSelectCategory,
                        firstCategoryFocus,
                        setMenuCategory = { menuCategory = it }
                    )
                }

                // Closing the dialog clears menuCategory, which also rereads usedCategories, and
                // bumps the filter so newly hidden categories drop out of the grid.
                menuCategory?.let { picked ->
                    CategoryMenuDialog(
                        "movies",
                        picked,
                        categories,
                        {
                            menuCategory = null
                            bump++
                        }
                    )
                }

                // The grid fits as many columns as allow each cell at least 160 dp plus the 16 dp
                // gaps, inside 24 dp padding.
                LazyVerticalGrid(
                    columns = GridCells.Adaptive(minSize = 160.dp),
                    modifier = Modifier.weight(1f),
                    state = gridState,
                    contentPadding = PaddingValues(24.dp),
                    verticalArrangement = Arrangement.spacedBy(16.dp),
                    horizontalArrangement = Arrangement.spacedBy(16.dp)
                ) {
                    // Cells are keyed by streamId, so these ids must be unique within the filtered
                    // list; a lazy grid rejects duplicate keys.
                    items(filtered.size, key = { filtered[it].streamId }) { i ->
                        GridStreamItem(i, filtered, restoreStreamId, onOpen, restoreFocus)
                    }
                }
            }
        }
    }
}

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
private fun movieGridItems(
    movies: List<VodStream>,
    headerText: String,
    onPlay: (VodStream) -> Unit,
    focus: FocusRequester,
    searchBarVisible: MutableState<*>,
    lazyColumn: LazyListScope
) {
    // The header item has no key and no content type. It is made focusable so that focus can land
    // on a plain Text through the given requester.
    lazyColumn.item(null, null) {
        Text(headerText, color = Color(0xFF8FA3C8), fontSize = 13.sp, modifier = Modifier.focusRequester(focus).focusable())
    }
    // Every row reports the same null content type, so all rows share one reuse pool.
    val contentTypeOf: (Any?) -> Any? = { null }
    lazyColumn.items(
        movies.size,
        null,
        { contentTypeOf(movies[it]) }
    ) { i ->
        val movie = movies[i]
        // Tapping a row hands the movie to onPlay directly; there is no detail step.
        TextButton(onClick = { onPlay(movie) }) {
            Text(movie.name, color = Color(0xFFE8EEFC), maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
    }
}

// One movie tile with its poster, focus state, rating badge and title.
@Composable
fun MovieCard(
    movie: VodStream,
    onClick: () -> Unit,
    focusRequester: FocusRequester? = null,
) {
    // Focus state drives the gold border, the play badge and the highlighted title band.
    var focused by remember { mutableStateOf(false) }
    // Keyed on the movie, so a card reused for another title drops the previous lookup result.
    var posterResolved by remember(movie) { mutableStateOf<String?>(null) }
    val realPoster = movie.poster()
    // Without a panel poster, fall back to the cover looked up via the TMDB id.
    val displayPoster = realPoster ?: posterResolved
    LaunchedEffect(movie) {
        // The lookup runs only for movies without a panel poster that carry a non-blank tmdb id,
        // and it runs on the IO dispatcher. A null result leaves AsyncImage with no model.
        if (movie.poster() == null && !movie.tmdb.isNullOrBlank()) {
            posterResolved = withContext(Dispatchers.IO) { MovieCardPosterUrl(movie)() }
        }
    }
    // onFocusChanged and focusRequester sit before clickable, so they apply to the focus target
    // that clickable adds. That target is what the remote moves between.
    Column(
        modifier = Modifier
            .then(if (focusRequester != null) Modifier.focusRequester(focusRequester) else Modifier)
            .onFocusChanged { focused = it.isFocused }
            .clickable(onClick = onClick),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // The poster box fills the card width at 2:3. The border width drops to 0 dp when
        // unfocused, so no outline is drawn.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .aspectRatio(2f / 3f)
                .border(if (focused) 3.dp else 0.dp, Color(0xFFFFC94D))
        ) {
            AsyncImage(
                model = displayPoster,
                contentDescription = movie.name,
                contentScale = ContentScale.Crop,
                modifier = Modifier.fillMaxSize()
            )
            // Rating ★ — a small coloured badge, shown only when the
            // stream has a positive rating.
            val rating = movie.rating5Based
            // Null or zero ratings show no badge. A rating of 3.67 shows "★ 3.7", since format
            // rounds to one decimal in the default locale.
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
        // The title may wrap to two lines before ellipsis. When focused, it inverts to dark text
        // on a gold band.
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

/**
 * Series browser that mirrors the movie grid with the "series" scope. It has a collapsible local
 * search, a category column with an "Alle" entry, and a grid of name tiles. When restoreSeriesId
 * is in the visible list, the grid scrolls to that tile and focuses it; otherwise focus goes to
 * "Alle".
 */
@Composable
fun SeriesGrid(
    vm: MainViewModel,
    categories: List<Category>,
    shows: List<SeriesStream>,
    selectedCategoryId: String?,
    onSelectCategory: (String?) -> Unit,
    onOpen: (SeriesStream) -> Unit,
    restoreSeriesId: String? = null,
    onBack: () -> Unit,
    onOpenSettings: () -> Unit,
) {
    // Lokaler Suchtext (überlebt Screen-Rotation) — gefiltert wird
    // sofort lokal, ohne jede Netzwerk-Anfrage.
    var searchText by rememberSaveable { mutableStateOf("") }
    // searchArmed swaps the placeholder for the text field. searchFocused is the field's focus.
    // searchButtonFocused only styles the placeholder.
    var searchArmed by remember { mutableStateOf(false) }
    var searchFocused by remember { mutableStateOf(false) }
    var searchButtonFocused by remember { mutableStateOf(false) }
    val searchFocus = remember { FocusRequester() }
    // Same 1000 dp threshold as the movie grid, choosing a 240 dp or 300 dp category column.
    val narrow = LocalConfiguration.current.screenWidthDp < 1000
    // Bumped when the category dialog closes, so the filter reruns and picks up changes stored in
    // CategoryPrefs.
    var menuTick by remember { mutableStateOf(0) }

    // A selected category ignores the hidden list. With no selection, series in hidden categories
    // are dropped; an empty hidden set keeps the original list. A non-blank search then keeps
    // names containing it, ignoring case.
    val visible = remember(shows, selectedCategoryId, searchText, menuTick) {
        val byCat = if (selectedCategoryId != null)
            shows.filter { it.categoryId == selectedCategoryId }
        else CategoryPrefs.hiddenIds("series")
            .takeIf { it.isNotEmpty() }
            ?.let { h -> shows.filter { it.categoryId !in h } }
            ?: shows
        if (searchText.isBlank()) byCat
        else byCat.filter { it.name.contains(searchText, ignoreCase = true) }
    }

    val gridState = rememberLazyGridState()
    val gridFirstFocus = remember { FocusRequester() }
    val chipFirstFocus = remember { FocusRequester() }
    // Wiederherstellen beim Zurückkehren.
    val restoreIndex = visible.indexOfFirst { it.seriesId == restoreSeriesId }

    // Solange die Suche aktiv ist, wird kein Fokus umgesetzt.
    val seriesFocusLocked = searchArmed || searchFocused
    // Keyed on restoreSeriesId only; the lock and the index come from the composition that
    // launched it. gridFirstFocus is attached only to the tile whose id equals restoreSeriesId, so
    // focusing it lands on exactly that series.
    LaunchedEffect(restoreSeriesId) {
        if (seriesFocusLocked) return@LaunchedEffect
        if (restoreIndex >= 0) {
            delay(150)
            runCatching {
                // The scroll comes first so that the target tile is composed and its requester is
                // attached before focus is requested.
                gridState.scrollToItem(restoreIndex.coerceAtLeast(0))
                gridFirstFocus.requestFocus()
            }
        } else {
            delay(150)
            runCatching { chipFirstFocus.requestFocus() }
        }
    }

    Column(Modifier.fillMaxSize()) {
        // Kopfzeile.
        Row(
            Modifier.padding(horizontal = 32.dp, vertical = 20.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(Modifier.weight(1f)) {
                Text("Serien", color = Color(0xFFE8EEFC), fontSize = 24.sp, fontWeight = FontWeight.Bold)
                // Counts the visible list after category, hidden and search filtering.
                Text("${visible.size} Serien", color = Color(0xFF6B7A99), fontSize = 12.sp)
            }
            // Der Such-Knopf wird nach dem Anklicken zum Eingabefeld.
            if (searchArmed) {
                // Same behaviour as the movie field: each keystroke refilters locally, and focus
                // changes feed the collapse effect.
                OutlinedTextField(
                    value = searchText, onValueChange = { searchText = it },
                    modifier = Modifier.width(340.dp).focusRequester(searchFocus)
                        .onFocusChanged { searchFocused = it.isFocused },
                    placeholder = { Text("Serie suchen…") },
                    singleLine = true, shape = MaterialTheme.shapes.extraLarge,
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedBorderColor = Color(0xFFFFC94D), unfocusedBorderColor = Color(0xFF232C42),
                    ),
                )
            } else {
                // Clicking arms the search; the focus flag only switches border width, border
                // colour and fill.
                Surface(
                    onClick = { searchArmed = true },
                    modifier = Modifier.width(300.dp)
                        .onFocusChanged { searchButtonFocused = it.isFocused },
                    shape = MaterialTheme.shapes.extraLarge,
                    color = if (searchButtonFocused) Color(0xFF232C42) else Color(0xFF0B0E14),
                    border = BorderStroke(
                        if (searchButtonFocused) 3.dp else 1.dp,
                        Color(if (searchButtonFocused) 0xFFFFC94D else 0xFF232C42),
                    ),
                ) {
                    Row(
                        Modifier.padding(horizontal = 18.dp, vertical = 13.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text("🔍", color = Color(0xFF6B7A99), fontSize = 15.sp)
                        Spacer(Modifier.width(10.dp))
                        Text(
                            searchText.ifBlank { "Serie suchen…" },
                            color = if (searchText.isBlank()) Color(0xFF6B7A99) else Color(0xFFE8EEFC),
                            fontSize = 15.sp, maxLines = 1, overflow = TextOverflow.Ellipsis,
                        )
                    }
                }
            }
            Spacer(Modifier.width(14.dp))
            // Back leaves through onBack; the second button opens the settings screen.
            TextButton(onClick = onBack) { Text("Zurück") }
            TextButton(onClick = onOpenSettings) { Text("Einstellungen") }
        }

        // Eingabefeld kurz nach dem Aufklappen fokussieren.
        LaunchedEffect(searchArmed) {
            // Runs when the field appears. The 100 ms wait lets it attach before focus is
            // requested.
            if (!searchArmed) return@LaunchedEffect
            delay(100)
            runCatching { searchFocus.requestFocus() }
        }
        // Verliert das Feld den Fokus, klappt es wieder zum Knopf zusammen.
        LaunchedEffect(searchFocused) {
            // Ignores the effect while focused or already collapsed. After 200 ms it reads the
            // focus state again before collapsing, so focus that quickly returns keeps the field
            // open.
            if (searchFocused || !searchArmed) return@LaunchedEffect
            delay(200)
            if (!searchFocused) searchArmed = false
        }

        // Inhalt: Kategorien-Spalte links, Cover-Raster rechts.
        Row(Modifier.fillMaxSize(), verticalAlignment = Alignment.Top) {
            // Sortieren / Ausblenden -> Menue
            var menuCategory by remember { mutableStateOf<Category?>(null) }
            // Keyed on menuCategory so the order is re-read from CategoryPrefs whenever the menu
            // opens or closes.
            val orderedCategories = remember(categories, menuCategory) {
                // Applies the stored order and hiding for the "series" scope to the provider's
                // categories.
                CategoryPrefs.applyTo("series", categories)
            }
            LazyColumn(
                Modifier.width(if (narrow) 240.dp else 300.dp)
                    .fillMaxHeight()
                    .background(Color(0xFF11172A))
                    .padding(vertical = 14.dp),
            ) {
                // The "Alle" row selects null (no category) and is the fallback focus target when
                // there is nothing to restore.
                item {
                    Text(
                        "Alle",
                        color = if (selectedCategoryId == null) Color(0xFFFFC94D) else Color(0xFFE8EEFC),
                        fontSize = 15.sp,
                        modifier = Modifier.fillMaxWidth().focusRequester(chipFirstFocus)
                            .clickable { onSelectCategory(null) }
                            .padding(horizontal = 18.dp, vertical = 10.dp),
                    )
                }
                // Labels come from CategoryPrefs, so custom names appear here. Long press opens
                // the category menu for that entry.
                items(orderedCategories) { cat ->
                    Text(
                        CategoryPrefs.labelOf("series", cat),
                        color = if (cat.id == selectedCategoryId) Color(0xFFFFC94D) else Color(0xFFE8EEFC),
                        fontSize = 15.sp, maxLines = 1, overflow = TextOverflow.Ellipsis,
                        modifier = Modifier.fillMaxWidth()
                            .combinedClickable(
                                onClick = { onSelectCategory(cat.id) },
                                onLongClick = { menuCategory = cat },
                            )
                            .padding(horizontal = 18.dp, vertical = 10.dp),
                    )
                }
            }
            menuCategory?.let {
                // Closing clears the menu target and bumps menuTick, which reruns both the
                // category order and the series filter.
                CategoryMenuDialog("series", it, categories) { menuCategory = null; menuTick++ }
            }

            LazyVerticalGrid(
                columns = GridCells.Adaptive(160.dp),
                modifier = Modifier.weight(1f),
                state = gridState,
                contentPadding = PaddingValues(24.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp),
                horizontalArrangement = Arrangement.spacedBy(16.dp),
            ) {
                // Tiles are keyed by seriesId, which must be unique in the visible list. Only the
                // restore target carries gridFirstFocus.
                items(visible, key = { it.seriesId }) { s ->
                    Surface(
                        onClick = { onOpen(s) },
                        modifier = if (s.seriesId == restoreSeriesId) Modifier.focusRequester(gridFirstFocus) else Modifier,
                        shape = MaterialTheme.shapes.medium,
                        color = Color(0xFF232C42),
                    ) {
                        // The tiles show names only, up to two lines.
                        Text(s.name, color = Color(0xFFE8EEFC), fontSize = 14.sp,
                            fontWeight = FontWeight.Bold, maxLines = 2, overflow = TextOverflow.Ellipsis,
                            modifier = Modifier.padding(horizontal = 10.dp, vertical = 8.dp))
                    }
                }
            }
        }
    }
}

// Small state accessors used by the series grid and the builder that fills its lazy column.

private fun readSeriesGridTitle(state: androidx.compose.runtime.MutableState<String>) = state.value

private fun readSeriesGridFlagA(state: androidx.compose.runtime.MutableState<Boolean>) = state.value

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
    // The search field is the first item and carries the requester, so focusing the list lands in
    // it.
    listScope.item {
        OutlinedTextField(
            value = query,
            onValueChange = onQueryChange,
            singleLine = true,
            modifier = Modifier.fillMaxWidth().focusRequester(firstItemRequester)
        )
    }
    // Choosing an entry stores it in selected and empties the query through the callback.
    listScope.items(grouped) { entity ->
        TextButton(
            onClick = {
                selected.value = entity
                onQueryChange("")
            },
            modifier = Modifier.fillMaxWidth()
        ) {
            // Names that contain a non-empty query, ignoring case, are drawn bold; with an empty
            // query every name is normal weight.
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

// Loads a series' info, shows its cover, genre and plot, and lists episodes by season.
@Composable
fun SeriesDetail(
    vm: MainViewModel,
    show: SeriesStream,
    onPlaySeries: (List<VodPlayback>, Int) -> Unit,
    onBack: () -> Unit,
) {
    // null until the fetch returns, and stays null if fetchSeriesInfo yields nothing.
    var info by remember { mutableStateOf<SeriesInfo?>(null) }
    var loading by remember { mutableStateOf(true) }
    // The chosen season is stored as a number and matched against the string keys of the episode
    // map; null means the first season in order.
    var season by remember { mutableStateOf<Int?>(null) }
    // Keyed on seriesId, so opening another series fetches again. loading turns false whether or
    // not info came back.
    LaunchedEffect(show.seriesId) {
        info = withContext(Dispatchers.IO) { vm.fetchSeriesInfo(show.seriesId) }
        loading = false
    }
    Column(Modifier.fillMaxSize()) {
        Row(
            Modifier.padding(horizontal = 32.dp, vertical = 16.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            TextButton(onClick = onBack) {
                ArrowBackToLeftIcon(Modifier.size(18.dp))
            }
            Spacer(Modifier.width(12.dp))
            Text(
                show.name,
                color = Color(0xFFE8EEFC),
                fontSize = 22.sp,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        if (loading) {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(color = Color(0xFFFFC94D))
            }
            // Leaves the column early so that only the header and the spinner are drawn while
            // loading.
            return@Column
        }
        // With no info, both fall back to empty, so the selector shows "Season" and the episode
        // list is empty.
        val episodes = info?.episodes ?: emptyMap()
        val seasonList = info?.seasons ?: emptyList()
        // Season keys ordered numerically; non-numeric keys count as 0.
        val seasons = remember(episodes) {
            // Orders "1", "10", "2" as 1, 2, 10 rather than as text. Keys that are not numbers
            // sort as 0, ahead of season 1, and keep their original order among themselves.
            episodes.keys.sortedBy { it.toIntOrNull() ?: 0 }
        }
        Column(Modifier.fillMaxSize().padding(horizontal = 32.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The series cover is shown at a fixed 120 dp width and 2:3 ratio. The dark
                // background fills the area until the image loads.
                AsyncImage(
                    model = show.cover,
                    contentDescription = null,
                    modifier = Modifier
                        .width(120.dp).aspectRatio(2f / 3f)
                        .clip(RoundedCornerShape(10.dp))
                        .background(Color(0xFF141A2A)),
                    contentScale = ContentScale.Crop,
                )
                Spacer(Modifier.width(20.dp))
                Column {
                    // Genre and plot lines are omitted when the series has none. The plot is cut
                    // to three lines.
                    show.genre?.let {
                        Text(it, color = Color(0xFF6B7A99), fontSize = 13.sp)
                    }
                    show.plot?.let {
                        Text(it, color = Color(0xFF8FA3C8), fontSize = 14.sp, maxLines = 3, overflow = TextOverflow.Ellipsis)
                    }
                }
            }
            Spacer(Modifier.height(20.dp))
            // Falls back to the first sorted season when nothing was picked or the stored number
            // matches no key. Example: picking a key like "Extras" stores null, which selects the
            // first season.
            val selected = seasons.firstOrNull { it.toIntOrNull() == season }
                ?: seasons.firstOrNull()
            LazyColumn(Modifier.weight(1f)) {
                item {
                    // Stores the numeric form of the picked key; the list below then follows the
                    // new selection.
                    SeasonSelector(selected, seasons) { season = it.toIntOrNull() }
                }
                // The selected season's episodes, or none, sorted with EpisodeNumComparator. Each
                // row gets the whole sorted list and its index, so play can queue the season from
                // that point.
                val sortedEpisodes = (selected?.let { episodes[it] }).orEmpty().sortedWith(EpisodeNumComparator())
                // Each row plays, resumes and downloads its episode; play queues the whole season.
                items(sortedEpisodes.size, key = { sortedEpisodes[it].id }) { i ->
                    SeriesEpisodeItem(sortedEpisodes, vm, sortedEpisodes, onPlaySeries, show, selected.orEmpty())(this, i)
                }
            }
        }
    }
}

/**
 * Dropdown button for seasons. A click toggles the menu, and picking an entry reports the raw
 * season key and closes it. With no current season, the button reads "Season".
 */
@Composable
private fun SeasonSelector(
    current: String?,
    seasons: List<String>,
    onPick: (String) -> Unit,
) {
    var open by remember { mutableStateOf(false) }
    Box {
        Row(
            Modifier
                .height(40.dp)
                .clip(RoundedCornerShape(8.dp))
                .background(Color(0xFF1B1B2A))
                .border(1.dp, Color(0xFF30303C), RoundedCornerShape(8.dp))
                .clickable { open = !open }
                .padding(horizontal = 14.dp)
                .widthIn(min = 140.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                current ?: "Season",
                color = Color(0xFFE0E0FF),
                fontSize = 14.sp,
                modifier = Modifier.fillMaxSize(),
            )
            Text("▾", color = Color(0xFF9B9BAA), fontSize = 12.sp)
        }
        // The menu is anchored to the surrounding Box. Dismissing it by tapping outside only
        // closes it.
        DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
            seasons.forEach { s ->
                DropdownMenuItem(
                    text = { Text("Season $s") },
                    onClick = {
                        onPick(s)
                        open = false
                    },
                )
            }
        }
    }
}

/**
 * One episode row: a thumbnail or play glyph, a season/episode/title line and an optional two-line
 * plot. Clicking plays allPlayback starting at episodeIndexInSeason, and focus is shown by a gold
 * border and a lighter fill.
 */
@Composable
private fun episodeItem(
    ep: SeriesEpisode,
    playback: VodPlayback,
    onPlaySeries: (List<VodPlayback>, Int) -> Unit,
    allPlayback: List<VodPlayback>,
    episodeIndexInSeason: Int,
) {
    val interaction = remember { MutableInteractionSource() }
    // Sharing this interaction source with clickable lets the row read its own focus without a
    // separate focus listener.
    val focused by interaction.collectIsFocusedAsState()
    Row(
        Modifier
            .fillMaxWidth()
            .padding(vertical = 4.dp)
            .clip(RoundedCornerShape(10.dp))
            .background(Color(0xFF13131D))
            .then(if (focused) Modifier.background(Color(0xFF23233A)) else Modifier)
            .then(
                if (focused) Modifier.border(2.dp, Color(0xFFFFC857), RoundedCornerShape(10.dp))
                else Modifier.border(1.dp, Color(0xFF24242E), RoundedCornerShape(10.dp)),
            )
            .clickable(interactionSource = interaction, indication = null, role = Role.Button) {
                onPlaySeries(allPlayback, episodeIndexInSeason)
            }
            .padding(12.dp),
    ) {
        Box(
            Modifier
                .size(width = 80.dp, height = 48.dp)
                .clip(RoundedCornerShape(6.dp))
                .background(Color(0xFF0B0B12)),
            contentAlignment = Alignment.Center,
        ) {
            // coverBig is used whenever it is non-null, even if blank. So a blank coverBig shows
            // the play glyph even when movieImage is set.
            if ((ep.coverBig ?: ep.movieImage).isNullOrBlank()) {
                Text("▶", color = Color(0xFF95A1A9), fontSize = 16.sp)
            } else {
                AsyncImage(
                    model = ep.coverBig ?: ep.movieImage,
                    contentDescription = null,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop,
                )
            }
        }
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Text(
                text = buildString {
                    // Builds lines such as "2E5  Pilot" from season "2", episode "5" and the
                    // playback title. A blank season number shows as "S?".
                    append(ep.seasonNum.ifBlank { "S?" })
                    append("E")
                    append(ep.episodeNum)
                    append("  ")
                    append(playback.title)
                },
                color = Color(0xFFE0E0FF),
                fontSize = 13.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            if (!ep.plot.isNullOrBlank()) {
                Text(ep.plot, color = Color(0xFF9B9BAA), fontSize = 12.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
            }
        }
    }
}

// Builds the playback queue for a season; an episode without a title gets "<series> S<season>E<number>".
internal fun buildPlaybackList(
    episodes: List<SeriesEpisode>,
    series: SeriesStream,
    seasonKey: String,
    creds: CredStore.Creds,
    selectedId: String?,
): List<VodPlayback> = episodes.map { episode ->
    VodPlayback(
        url = creds.seriesUrl(episode.id, episode.containerExtension ?: "mp4"),
        title = episode.title ?: (series.name + " S" + seasonKey + "E" + episode.episodeNum),
        key = "series:${episode.id}",
    )
}

/**
 * Returns a year from "(dddd)" in the name. Failing that, it returns the year of the added field
 * read as seconds since the epoch, in the device's time zone. Otherwise it returns an empty
 * string.
 */
fun movieYear(movie: VodStream): String {
    // Example: "Heat (1995)" yields "1995". Only four digits inside parentheses count, and the
    // first such match wins.
    Regex("""\((\d{4})\)""").find(movie.name)?.groupValues?.getOrNull(1)?.let { return it }
    // A missing or non-numeric added value ends with an empty string. The value is multiplied by
    // 1000 because Calendar works in milliseconds.
    val addedSeconds = movie.added?.toLongOrNull() ?: return ""
    return Calendar.getInstance().apply { timeInMillis = addedSeconds * 1000L }
        .get(Calendar.YEAR)
        .toString()
}

/**
 * Movie detail screen: poster, title, year, rating, play and download actions,
 * and the description.
 */
@Composable
fun MovieDetail(vm: MainViewModel, movie: VodStream, onPlay: (VodPlayback) -> Unit, onBack: () -> Unit) {
    // The context is used for ResumeStore, VodDownloader and the trailer intent.
    val context = LocalContext.current
    val focusRequester = remember { FocusRequester() }

    // Metadata for the detail view (plot, tagline, runtime, genres), fetched on the IO
    // dispatcher whenever the stream changes. The description area shows a placeholder
    // while it loads or when nothing is found.
    var meta by remember { mutableStateOf<TmdbMeta.MovieMeta?>(null) }
    // Flipped only after the fetch below completes, so a title with nothing to
    // find can be told apart from one that's still loading.
    var tmdbAttempted by remember { mutableStateOf(false) }
    // Keyed on streamId, so a new movie fetches its own metadata. tmdbAttempted flips only after
    // the IO call returns, whatever the result.
    LaunchedEffect(movie.streamId) {
        meta = withContext(Dispatchers.IO) {
            fetchMovieMeta(movie)
        }
        tmdbAttempted = true
    }
    // Give the Play button focus so a remote OK triggers playback.
    LaunchedEffect(Unit) { delay(120); runCatching { focusRequester.requestFocus() } }
    Row(modifier = Modifier.fillMaxSize().background(Color(0xFF0B0E14)).padding(40.dp)) {
        Box(
            modifier = Modifier.width(320.dp).aspectRatio(2f / 3f).clip(RoundedCornerShape(16.dp)).background(Color(0xFF141A2A)),
            contentAlignment = Alignment.TopStart
        ) {
            // The poster uses only the panel's own image; the TMDB fallback used in MovieCard does
            // not apply here.
            AsyncImage(movie.poster(), contentDescription = movie.name, modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
        }
        Spacer(Modifier.width(40.dp))
        Column(Modifier.weight(1f)) {
            TextButton(onClick = onBack, modifier = Modifier.align(Alignment.Start)) { Text("‹  Zurück", color = Color(0xFFFFC94D)) }
            Spacer(Modifier.height(8.dp))
            Text(movie.name, color = Color(0xFFE8EEFC), fontSize = 28.sp, fontWeight = FontWeight.Bold, maxLines = 2, overflow = TextOverflow.Ellipsis)
            Spacer(Modifier.height(10.dp))
            // Badge row: year, category and rating.
            Row(horizontalArrangement = Arrangement.spacedBy(16.dp), verticalAlignment = Alignment.CenterVertically) {
                // An empty year, from neither the name nor the added value, hides the year text.
                val year = movieYear(movie)
                if (year.isNotBlank()) Text(year, color = Color(0xFF6B7A99), fontSize = 15.sp)
                // Category names that are blank are left out of the badge row.
                if (movie.categoryName.isNotBlank()) Text(movie.categoryName, color = Color(0xFF6B7A99), fontSize = 15.sp)
                // Score on the 0–5 scale, shown as a "★ x.x" badge when positive.
                val rating5 = movie.rating5Based
                if (rating5 != null && rating5 > 0) {
                    Text(
                        "★ ${String.format("%.1f", rating5)}",
                        color = Color(0xFF0B0E14), fontSize = 14.sp, fontWeight = FontWeight.Bold,
                        modifier = Modifier.background(Color(0xFFFFC94D), RoundedCornerShape(6.dp)).padding(horizontal = 8.dp, vertical = 3.dp)
                    )
                }
            }
            Spacer(Modifier.height(18.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(14.dp)) {
                // The same key format is used for ResumeStore, VodDownloader and the playback
                // item, so all three refer to the same title.
                val movieResumeKey = "movie:${movie.streamId}"
                // remember keyed on the stream id so the store isn't re-read on every
                // recomposition.
                val resumePos = remember(movie.streamId) { ResumeStore.position(context, movieResumeKey) }
                // A saved position counts only above 30 s. Example: 25,000 ms starts from the
                // beginning with the "Abspielen" label, while 31,000 ms offers "Fortsetzen".
                val canResume = resumePos > 30_000L
                // Main play/resume button. Label flips to "Fortsetzen" when there's a saved position.
                Surface(
                    onClick = { movieResumePlayback(vm, onPlay, movie, canResume, resumePos) },
                    modifier = Modifier.focusRequester(focusRequester),
                    shape = RoundedCornerShape(12.dp),
                    color = Color(0xFFFFC94D)
                ) {
                    Column(
                        modifier = Modifier.padding(horizontal = 28.dp, vertical = 13.dp),
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        Text(
                            if (canResume) "▶ Fortsetzen" else "▶ Abspielen",
                            color = Color(0xFF0B0E14), fontSize = 17.sp, fontWeight = FontWeight.Bold
                        )
                        // Minutes are whole and rounded down. Example: 754,000 ms shows "bei 12
                        // Min".
                        if (canResume) {
                            // Only shown when there IS a resume point — no hint on first play.
                            Text(
                                "bei ${resumePos / 60_000} Min",
                                color = Color(0xFF5C3A00), fontSize = 12.sp,
                                fontWeight = FontWeight.SemiBold
                            )
                        }
                    }
                }
                // "Abspielen" restart button — only shown when there IS a saved position.
                if (canResume) {
                    // This second button appears only with a resume point. It erases the saved
                    // position and starts at 0.
                    Surface(
                        onClick = { playMovieFromStart(context, vm, movie, onPlay) },
                        shape = RoundedCornerShape(12.dp),
                        color = Color(0xFF141A2A),
                        border = BorderStroke(1.dp, Color(0xFFFFC94D))
                    ) {
                        Text("▶  Abspielen", color = Color(0xFFE8EEFC), fontSize = 17.sp, fontWeight = FontWeight.Bold,
                            modifier = Modifier.padding(horizontal = 28.dp, vertical = 13.dp))
                    }
                }
                // Trailer button — only shown when the stream has a trailer.
                if (movie.hasTrailer()) {
                    // Shown only when hasTrailer() is true, since openTrailer builds its link from
                    // movie.trailer.
                    Surface(
                        onClick = { openTrailer(movie, context) },
                        shape = RoundedCornerShape(12.dp),
                        color = Color(0xFF141A2A),
                        border = BorderStroke(1.dp, Color(0xFFFFC94D))
                    ) {
                        Text("▶ Trailer", color = Color(0xFFE8EEFC), fontSize = 17.sp, fontWeight = FontWeight.Bold,
                            modifier = Modifier.padding(horizontal = 28.dp, vertical = 13.dp))
                    }
                }
                // Download button — start, pause or resume the movie download.
                val dl = VodDownloader.items.firstOrNull { it.id == "movie:${movie.streamId}" }
                // Maps the downloader's status to five states. No entry means idle, and any status
                // other than complete, running or paused is treated as error.
                val dlState = when {
                    dl == null -> "idle"
                    dl.status == "complete" -> "done"
                    dl.status == "running" -> "running"
                    dl.status == "paused" -> "paused"
                    else -> "error"
                }
                // With no credentials nothing happens. Running pauses, paused resumes, done does
                // nothing, and idle or error starts a new download of the movie URL.
                Surface(
                    onClick = {
                        vm.creds?.let { c ->
                            val ext = movie.containerExtension ?: "mp4"
                            // The download uses the same URL and container extension as playback,
                            // defaulting to mp4.
                            val playUrl = c.movieUrl(movie.streamId, ext)
                            when (dlState) {
                                "running" -> VodDownloader.pause("movie:${movie.streamId}")
                                "paused" -> VodDownloader.resume(context, "movie:${movie.streamId}")
                                "done" -> Unit
                                else -> VodDownloader.start(context, "movie:${movie.streamId}", movie.name, playUrl, ext)
                            }
                        }
                    },
                    shape = RoundedCornerShape(12.dp),
                    color = Color(0xFF141A2A),
                    border = BorderStroke(1.dp, Color(0xFF3A4666))
                ) {
                    // The label tracks the download state. While running, a missing item shows 0%.
                    Row(Modifier.padding(horizontal = 28.dp, vertical = 13.dp), verticalAlignment = Alignment.CenterVertically) {
                        // Progress is already a whole percent (0..100), so 45 shows "45%".
                        val label = when (dlState) {
                            "done" -> "✓ Heruntergeladen"
                            "running" -> "⏸ ${dl?.progress ?: 0}%"
                            "paused" -> "▶ Fortsetzen"
                            "error" -> "⚠ Erneut versuchen"
                            else -> "⬇ Herunterladen"
                        }
                        // brandGreen is stored as an ARGB Long, so it is wrapped in Color here.
                        val labelColor = if (dlState == "done") Color(brandGreen) else Color(0xFFE8EEFC)
                        Text(label, color = labelColor, fontSize = 17.sp, fontWeight = FontWeight.Bold)
                    }
                }
            }
            Spacer(Modifier.height(20.dp))
            // Meta details: tagline, runtime and genre badges above the overview text.
            // Without an overview, a placeholder tells whether the description is still
            // loading, wasn't found, or isn't offered by the provider.
            when {
                // When an overview exists, the tagline, runtime and genre badges are shown above
                // it.
                meta?.overview != null -> {
                    // tagline — italic teaser line
                    meta?.tagline?.let { tagline ->
                        Text(tagline, color = Color(0xFFFFC94D), fontSize = 15.sp, fontStyle = FontStyle.Italic)
                        Spacer(Modifier.height(6.dp))
                    }
                    // runtime + genre badges
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                        meta?.runtime?.let { rt ->
                            Text(
                                "$rt Min",
                                color = Color(0xFF0B0E14), fontSize = 12.sp, fontWeight = FontWeight.Bold,
                                modifier = Modifier.background(Color(0xFF55648A), RoundedCornerShape(6.dp)).padding(horizontal = 8.dp, vertical = 3.dp)
                            )
                        }
                        // At most the first three genres are shown as badges.
                        meta?.genres?.take(3)?.forEach { genre ->
                            Text(
                                genre,
                                color = Color(0xFF8FA3C8), fontSize = 12.sp,
                                modifier = Modifier.background(Color(0xFF141A2A), RoundedCornerShape(6.dp)).padding(horizontal = 8.dp, vertical = 3.dp)
                            )
                        }
                    }
                    Spacer(Modifier.height(12.dp))
                    // overview — the plot text
                    Text(meta?.overview ?: "", color = Color(0xFFB8C4DE), fontSize = 15.sp, lineHeight = 22.sp)
                }
                // No tmdb id means no lookup source, so this branch does not wait on
                // tmdbAttempted. Otherwise the text switches from loading to not found once the
                // fetch has finished.
                movie.tmdb.isNullOrBlank() ->
                    Text("Dieser Anbieter liefert keine Inhaltsbeschreibung für diesen Titel.", color = Color(0xFF55648A), fontSize = 14.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
                else ->
                    Text(
                        if (tmdbAttempted) "Keine Beschreibung zu diesem Titel gefunden." else "Beschreibung wird geladen…",
                        color = Color(0xFF55648A), fontSize = 14.sp
                    )
            }
        }
    }
}

/**
 * The scope VodCategoryItem uses for its hidden marker; it is set to "movies" here.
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
    // Without credentials there is no URL, so nothing plays.
    val creds = model.creds ?: return
    // The saved position is cleared before playback starts, so the player finds no resume point
    // for this key.
    ResumeStore.clear(ctx, "movie:${s.streamId}")
    val ext = s.containerExtension ?: "mp4"
    // Starts at 0 ms with the fifth argument set to true, using the container extension or mp4.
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
    // Returns silently when no line is logged in.
    val creds = model.creds ?: return
    val ext = movieStream.containerExtension ?: "mp4"
    // Seeks to seekMs only when resuming is allowed; otherwise playback starts at 0.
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
    // Focus is tracked so the row can show its own border and text colour on a remote.
    var focused by remember { mutableStateOf(false) }
    // Selected outranks focused, so a focused selected row keeps the darker fill and shows focus
    // only through its border.
    val bg = when {
        selected -> Color(0xFF0A0D16)
        focused -> Color(0xFF1B2438)
        else -> Color.Transparent
    }
    // onPreviewKeyEvent sees keys before the clickable does, which lets the Menu key open the menu
    // without also clicking.
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .onFocusChanged { focused = it.isFocused }
            .onPreviewKeyEvent { e ->
                if (onMenu != null && e.key == Key.Menu && e.type == KeyEventType.KeyDown) {
                    // Only a key-down of Menu is consumed, and only when onMenu is given. Every
                    // other key passes through.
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
                // A 5 dp gold stripe on the left marks the selected category.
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
            // The eye marker is checked in the scope from hiddenScopeFor. That scope is the
            // file-level currentScope, whatever the category's screen.
            if (CategoryPrefs.isHidden(hiddenScopeFor(cat), cat.id)) {
                Text("👁", fontSize = 12.sp, modifier = Modifier.padding(end = 10.dp))
            }
        }
    }
}

/** The movie category column: "Alle Filme" first, then one row per category; long press or menu key opens its menu. */
private fun LazyListScope.categoryItems(
    cats: List<Category>,
    selectedId: String?,
    onSelect: (String?) -> Unit,
    firstFocus: FocusRequester,
    setMenuCategory: (Category) -> Unit,
) {
    // The "all movies" entry comes first and carries the requester the grid uses as its fallback
    // focus target.
    item { AllMoviesCategoryItem(selectedId, onSelect, firstFocus) }
    // Rows are keyed by category id, which must be unique. Long press and the Menu key both open
    // the same menu, and labels honour custom names for the "movies" scope.
    items(cats, key = { it.id }) { cat ->
        VodCategoryItem(cat, selectedId == cat.id, { onSelect(cat.id) }, { setMenuCategory(cat) }, { setMenuCategory(cat) }, CategoryPrefs.labelOf("movies", cat))
    }
}

@Composable
fun ArrowBackToLeftIcon(modifier: Modifier = Modifier) {
    Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Zurück", tint = Color(0xFFE8EEFC), modifier = modifier)
}

/* ============================ TRAILER ============================ */

/** Opens the movie's trailer on YouTube; failures to start the activity are ignored. */
private fun openTrailer(mv: VodStream, ctx: Context) {
    // Builds a YouTube watch URL from movie.trailer and starts a view intent. runCatching absorbs
    // a failure to start the activity, such as no app handling the link.
    runCatching {
        val intent = Intent(
            Intent.ACTION_VIEW,
            Uri.parse("https://www.youtube.com/watch?v=${mv.trailer}")
        )
        ctx.startActivity(intent)
    }
}

/**
 * Category group editor for movies, keyed by category name. It loads the sort flag, the hidden
 * sets, the pinned set and "hide all" from a per-profile preferences file, and keeps edits in
 * local state. Tapping a name cycles it through hidden, pinned and shown. The header close icon,
 * Apply and Reload pass the state to onConfirm; Reload first clears caches when a line is logged
 * in. The gear icon calls onDismiss.
 */
@Composable
internal fun CategoryMenuDialog(
    onConfirm: (sortAsc: Boolean, checked: Set<String>, hiddenNow: Set<String>, groupPinnedNow: Set<String>, hideAllNow: Boolean) -> Unit,
    onDismiss: () -> Unit,
) {
    // The movie category names, the dialog's settings file and its stored sort order.
    val categories = viewModel<MainViewModel>().vodCategories.map { it.name }
    // The preference file name includes the active profile id, or "default", so each profile keeps
    // its own category settings.
    val prefs = groupPrefs(LocalContext.current)
    var sortAsc by remember { mutableStateOf(prefs.getBoolean(SK_GROUPS_SORT_ASC_MV, false)) }
    var hidden by remember {
        mutableStateOf(prefs.getStringSet(SK_HIDDEN_MV, emptySet()).orEmpty())
    }
    var hiddenPinned by remember {
        mutableStateOf(prefs.getStringSet(SK_HIDDEN_MV_PINNED, emptySet()).orEmpty())
    }
    // Read through AppCtx rather than this composable's context; it returns false if no app
    // context is available.
    var hideAll by remember { mutableStateOf(levelHideAll("MV")) }
    var groupPinned by remember {
        mutableStateOf(prefs.getStringSet(SK_GROUP_PINNED_MV, emptySet()).orEmpty())
    }
    var showHidden  by remember { mutableStateOf(false) }

    // If every category is hidden, surface that view immediately
    LaunchedEffect(Unit) {
        // Opens on the hidden view when "hide all" is set or every name is in a hidden set. An
        // empty category list also counts, since every set contains the empty set.
        if (hideAll || (hidden + hiddenPinned).containsAll(categories.toSet())) showHidden = true
    }

    // The hidden view lists only hidden names. The normal view drops hidden, pinned-hidden and
    // rule-excluded names. Natural sorting applies only when sortAsc is on; otherwise the view
    // model's order is kept.
    val filtered = categories
        .filter {
            if (showHidden) it in (hidden + hiddenPinned)
            else { it !in hidden && it !in hiddenPinned && Rules.compiledGroupExc.none { re -> re.containsMatchIn(it) } }
        }
        .let { list -> if (sortAsc) list.sortedWith(::naturalGroupComparator) else list }

    val firstFocus = remember { FocusRequester() }
    // Requests focus for firstFocus once, when the dialog first composes; any exception from the
    // request is ignored.
    LaunchedEffect(Unit) { try { firstFocus.requestFocus() } catch (_: Exception) {} }

    var confirmView by remember { mutableStateOf(false) }
    var changePassword by remember { mutableStateOf(false) }
    // Counts names shown in the normal view. The tap handler below uses it to refuse hiding once
    // five or fewer would remain.
    val visibleCount = categories.count {
        it !in hidden && it !in hiddenPinned &&
        Rules.compiledGroupExc.none { re -> re.containsMatchIn(it) }
    }

    // The summary replaces the whole editor until closed. Both of its buttons only leave the
    // summary and keep all edits.
    if (confirmView) {
        val hiddenCount = categories.count { it in (hidden + hiddenPinned) }
        // Pinned entries match as case-insensitive substrings. A pinned "sport" counts "Sport HD"
        // and "Motorsport" alike.
        val pinnedCount = categories.count { groupPinned.any { p -> it.contains(p, ignoreCase = true) } }
        AlertDialog(
            onDismissRequest = { confirmView = false },
            confirmButton      = { TextButton(onClick = { confirmView = false }) { Text("OK") } },
            dismissButton      = { TextButton(onClick = { confirmView = false }) { Text("Cancel") } },
            title = { Text("Confirm", color = dlgTitle) },
            text  = { Text("Hidden: $hiddenCount / Pinned: $pinnedCount", color = dlgText) },
            containerColor = dlgBg
        )
        // Returning here skips the editor UI for this composition.
        return
    }

    // ── UI ────────────────────────────────────────────────────────────────
    Box(
        modifier = Modifier
            .fillMaxWidth().fillMaxHeight(0.88f)
            .clip(RoundedCornerShape(12.dp))
            .background(dlgBg)
    ) {
        // A header with title and icons, then the pill bar, then the two-column name grid taking
        // the remaining height, then the bottom actions.
        Column(Modifier.fillMaxSize().padding(14.dp)) {

            // Header
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.SpaceBetween, modifier = Modifier.fillMaxWidth()) {
                Text("Categories", color = dlgTitle, fontSize = 17.sp, fontWeight = FontWeight.Bold)
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                    // Gear → Settings
                    IconActionButton(modifier = Modifier.focusable(enabled = false), onClick = onDismiss) {
                        Icon(Icons.Filled.Settings, contentDescription = "Settings", tint = Color(0xFFD8BBFF), modifier = Modifier.size(17.dp))
                    }
                    // X → Confirm
                    IconActionButton(modifier = Modifier.focusable(enabled = false), onClick = { onConfirm(sortAsc, hidden, hiddenPinned, groupPinned, hideAll) }) {
                        Icon(Icons.Filled.Close, contentDescription = "Confirm", tint = Color(0xFFD8BBFF), modifier = Modifier.size(17.dp))
                    }
                }
            }
            Spacer(Modifier.height(8.dp))

            // Pill bar
            androidx.compose.foundation.rememberScrollState().let { hScroll ->
                Row(
                    modifier = Modifier.fillMaxWidth().horizontalScroll(hScroll).padding(vertical = 2.dp),
                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Switches between the hidden list and the normal list; the label names the
                    // view the tap switches to.
                    MiniBtn(if (showHidden) "All" else "Hidden", isGold = false) { showHidden = !showHidden }
                    // Toggles "hide all" in local state and writes it to preferences at once,
                    // through levelHideAll or levelShowAll.
                    MiniBtn("Hide All", isActive = hideAll) { val newState = !hideAll; hideAll = newState; if (newState) levelHideAll("MV", true) else levelShowAll("MV", true) }
                    // Saves the new sort flag at once. Turning sorting on also reloads hidden from
                    // preferences, discarding unsaved hide edits.
                    MiniBtn("↕") { val n = !sortAsc; sortAsc = n; prefs.edit().putBoolean(SK_GROUPS_SORT_ASC_MV, n).apply(); if (n) hidden = prefs.getStringSet(SK_HIDDEN_MV, emptySet()).orEmpty() }
                    // Removes every name containing "fav", ignoring case, from both hidden sets,
                    // so favourite groups show again.
                    MiniBtn("Fav") { hidden = hidden.mapNotNull { g -> if (g.contains("fav",true)||g.contains("favorit",true)) null else g }.toSet(); hiddenPinned = hiddenPinned.mapNotNull { g -> if (g.contains("fav",true)||g.contains("favorit",true)) null else g }.toSet() }
                    // ⚙ → confirm view
                    MiniBtn("⚙") { confirmView = true }
                }
            }
            Spacer(Modifier.height(8.dp))

            // Category grid — 2 columns
            LazyVerticalGrid(
                columns = GridCells.Fixed(2),
                modifier = Modifier.weight(1f).fillMaxWidth(),
                contentPadding = PaddingValues(vertical = 2.dp),
                horizontalArrangement = Arrangement.spacedBy(5.dp),
                verticalArrangement = Arrangement.spacedBy(5.dp),
            ) {
                // Names are the grid keys, so duplicate category names in the view model would
                // collide.
                gridItems(filtered, key = { it }) { g ->
                    val isPinned = groupPinned.any { p -> g.contains(p, ignoreCase = true) }
                    // A name counts as hidden if it is in either hidden set.
                    val isHidden = g in hidden || g in hiddenPinned
                    // Hidden outranks pinned for the prefix, so a name that is both shows the
                    // blocked marker.
                    val prefix = when {
                        isHidden   -> "🚫 "
                        isPinned   -> "★ "
                        else       -> ""
                    }
                    MenuBtn(
                        text  = prefix + g,
                        fg    = if (isPinned) Color(0xFFFFA726) else Color(0xFFE0D6F5),
                        accent= if (isPinned) Color(0xFF2B1F10) else Color(0xFF2A2240),
                        idleBorder = if (isPinned) Color(0xFF5A3F1E) else Color(0xFF3A2F60),
                    ) {
                        // A tap on a hidden name unhides it and unpins it. A tap on a pinned name
                        // unpins it. A tap on any other name hides it, unless it looks like a
                        // favourite group or five or fewer names would stay visible. Example: with
                        // 6 visible, one tap hides a sixth; with 5, taps do nothing.
                        when {
                            isHidden -> {
                                // The name is removed from both hidden sets and from the pinned
                                // set in one step.
                                hidden = hidden - g; hiddenPinned = hiddenPinned - g
                                groupPinned = groupPinned - g
                            }
                            isPinned -> { groupPinned = groupPinned - g }
                            else     -> {
                                // Names containing "fav", ignoring case, are never hidden by a
                                // tap.
                                if (g.contains("fav", ignoreCase = true) || g.contains("favorit", ignoreCase = true)) return@MenuBtn
                                if (visibleCount > 5) hidden = hidden + g
                            }
                        }
                    }
                }
            }
            Spacer(Modifier.height(8.dp))

            // Bottom row
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                modifier = Modifier.fillMaxWidth(),
            ) {
                // Reload runs only with a stored line. It empties the cache folder with no
                // exceptions, sets the movie reload flag, and confirms the current edits.
                MenuBtn("Reload", accent = Color(0xFF2A2240)) {
                    ensurePortalReady {
                        clearAppCaches(exceptUrls = emptySet(), clearWebView = false)
                        forceReloadMoviesAfterLibDump = true
                        onConfirm(sortAsc, hidden, hiddenPinned, groupPinned, hideAll)
                    }
                }
                // Apply hands the same five values to onConfirm without touching caches.
                Button(
                    onClick = { onConfirm(sortAsc, hidden, hiddenPinned, groupPinned, hideAll) },
                    modifier = Modifier.weight(1f).height(38.dp),
                    shape = RoundedCornerShape(10.dp),
                    contentPadding = PaddingValues(horizontal = 12.dp, vertical = 6.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = Color(0xFFFFD54F), contentColor = Color(0xFF2B2B00)),
                ) { Text("Apply", fontSize = 12.sp) }
            }

            // The PIN dialog opens only while changePassword is true.
            if (changePassword) ChangePasswordDialog(onDismiss = { changePassword = false })
        }
    }
}

/* ============ SETTINGS OF THE MOVIE CATEGORY DIALOG (CategoryMenuDialog(onConfirm, onDismiss)) ============ */

private const val SK_HIDDEN_MV = "hidden_groups_mv"
/**
 * Preference keys for the movie dialog's pinned-hidden set, pinned set and sort flag, alongside
 * the plain hidden set above.
 */
private const val SK_HIDDEN_MV_PINNED = "hidden_groups_mv_pinned"
private const val SK_GROUP_PINNED_MV = "group_pinned_mv"
private const val SK_GROUPS_SORT_ASC_MV = "groups_sort_asc_mv"
/**
 * ARGB colour used for completed downloads and the rename field's accents.
 */
internal const val brandGreen: Long = 0xFF6FCF9F
private val dlgBg = Color(0xFF0B0E14)
private val dlgText = Color(0xFFE8EEFC)
private val dlgTitle = Color(0xFFFFC94D)

/** Set by the dialog's "Reload": the movies are to be loaded again. */
internal var forceReloadMoviesAfterLibDump = false

/** Exclusion rules for category names; none are configured. */
internal object Rules {
    /**
     * The list is empty, so the rule checks in the category dialog never exclude a name.
     */
    val compiledGroupExc: List<Regex> = emptyList()
}

/**
 * The file is chosen per active profile; with no active profile it falls back to a shared
 * "default" file.
 */
private fun groupPrefs(ctx: Context): SharedPreferences =
    ctx.getSharedPreferences("galrolin_vod_groups__${ProfileStore.activeId(ctx) ?: "default"}", Context.MODE_PRIVATE)

/** Whether "hide all" is on for [level]; with [set] it is switched on first. */
private fun levelHideAll(level: String, set: Boolean = false): Boolean {
    // Without an app context, the set argument is returned unchanged. Otherwise it optionally
    // writes true under "hide_all_<level>" and then reads that key back, defaulting to false.
    val p = groupPrefs(AppCtx.get() ?: return set)
    if (set) p.edit().putBoolean("hide_all_$level", true).apply()
    return p.getBoolean("hide_all_$level", false)
}

/** Switches "hide all" off for [level]. */
private fun levelShowAll(level: String, set: Boolean = false) {
    // Writes false only when set is true; with the default argument the call changes nothing.
    if (set) AppCtx.get()?.let { groupPrefs(it).edit().putBoolean("hide_all_$level", false).apply() }
}

/** Natural order, ignoring case: "Kanal 2" before "Kanal 10". */
private fun naturalGroupComparator(a: String, b: String): Int {
    // Splits each lowercased name into runs of digits and non-digits. Example: "kanal 10" becomes
    // ["kanal ", "10"].
    val re = Regex("""\d+|\D+""")
    val x = re.findAll(a.lowercase()).map { it.value }.toList()
    val y = re.findAll(b.lowercase()).map { it.value }.toList()
    for (i in 0 until minOf(x.size, y.size)) {
        // Runs that both parse as numbers compare by value, held as BigInteger so long digit runs
        // cannot overflow. Otherwise the runs compare as text, so "2" sorts before "10" but "2"
        // against "a" is a text comparison.
        val n = x[i].toBigIntegerOrNull(); val m = y[i].toBigIntegerOrNull()
        val c = if (n != null && m != null) n.compareTo(m) else x[i].compareTo(y[i])
        if (c != 0) return c
    }
    // When one name is a prefix of the other in runs, the shorter one sorts first: "a" before
    // "a1".
    return x.size.compareTo(y.size)
}

/** Runs [block] once a line is logged in. */
private fun ensurePortalReady(block: () -> Unit) {
    val ctx = AppCtx.get() ?: return
    // Runs the block only when the credential store has at least one entry. A failed load counts
    // as empty, so the block is skipped.
    if (runCatching { CredStore.loadAll(ctx) }.getOrDefault(emptyList()).isNotEmpty()) block()
}

/** Empties the app's cache folder, keeping files named in [exceptUrls]. */
private fun clearAppCaches(exceptUrls: Set<String>, clearWebView: Boolean) {
    val ctx = AppCtx.get() ?: return
    // Each top-level entry of the cache folder whose name is not in exceptUrls is deleted
    // recursively. An unreadable folder gives null, and nothing is deleted.
    ctx.cacheDir.listFiles()?.filter { it.name !in exceptUrls }?.forEach { it.deleteRecursively() }
    // WebView storage is cleared only on request; errors there are swallowed.
    if (clearWebView) runCatching { android.webkit.WebStorage.getInstance().deleteAllData() }
}

@Composable
private fun IconActionButton(modifier: Modifier = Modifier, onClick: () -> Unit, content: @Composable () -> Unit) {
    // A small rounded surface with 8 dp padding that centres its icon and forwards clicks.
    Surface(onClick = onClick, modifier = modifier, shape = RoundedCornerShape(8.dp), color = Color(0xFF141A2A)) {
        Box(Modifier.padding(8.dp), contentAlignment = Alignment.Center) { content() }
    }
}

/** Changing the parental PIN, in a dialog. */
@Composable
private fun ChangePasswordDialog(onDismiss: () -> Unit) {
    // An alert that hosts PinSettings. Its single button and any outside tap both call onDismiss.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onDismiss) { Text("Schließen") } },
        title = { Text("PIN ändern", color = dlgTitle) },
        text = { PinSettings() },
        containerColor = dlgBg,
    )
}

/**
 * Focus-aware text button for dialogs. Accent and border colours come from the caller, and the
 * focused look depends on whether the accent is the gold colour.
 */
@Composable
private fun MenuBtn(
    text: String,
    fg: Color = Color(0xFFE8EEFC),
    accent: Color = Color(0xFF141A2A),
    idleBorder: Color = Color(0xFF3A4666),
    onClick: () -> Unit,
) {
    var focused by remember { mutableStateOf(false) }

    // Gold buttons invert to a light fill with a dark border when focused
    val isGold = accent == Color(0xFFFFC94D)
    // Gold buttons turn to a lighter gold with a dark border and white text when focused. Every
    // other accent gets a dark fill and a gold border.
    val focusedBorderCol = Color(if (isGold) 0xFF1A2238 else 0xFFFFC94D)
    val focusedFill = Color(if (isGold) 0xFFFFD975 else 0xFF1B2438)
    val shp = RoundedCornerShape(10.dp)

    val containerCol = if (focused) focusedFill else accent

    // The border thickens from 1 dp to 2 dp when focused, so selection stays visible even where
    // colours are similar.
    val borderWidth = if (focused) 2.dp else 1.dp

    Surface(
        onClick = onClick,
        modifier = Modifier.onFocusChanged { focused = it.isFocused },
        shape = shp,
        color = containerCol,
        border = BorderStroke(borderWidth, if (focused) focusedBorderCol else idleBorder),
    ) {
        Text(
            text,
            color = if (focused && isGold) Color(0xFFFFFFFF) else fg,
            fontSize = 14.sp,
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 12.dp)
        )
    }
}

// Small, compact action for Hidden / Hide All / Fav
@Composable
private fun MiniBtn(
    label: String,
    isActive: Boolean = false,
    isGold: Boolean = false,
    onClick: () -> Unit,
) {
    // isGold takes precedence over isActive for colours. Active buttons use a red-tinted style,
    // and the rest the default dark style.
    val contentCol = Color(if (isGold) 0xFF0A0D16 else if (isActive) 0xFFFF9B9B else 0xFFE8EEFC)
    val idleFill = if (isGold) Color(0xFFFFC94D) else Color(if (isActive) 0xFF2A1A1A else 0xFF141A2A)
    val idleBorder = if (isGold) Color(0xFFFFC94D) else Color(if (isActive) 0xFF664444 else 0xFF3A4666)

    var focused by remember { mutableStateOf(false) }

    val focusedBorder = if (isGold) Color(0xFF1A2238) else Color(0xFFFFC94D)
    // Focused fills follow the same precedence: light gold, then dark red, then dark blue.
    val focusedFill = Color(if (isGold) 0xFFFFD975 else if (isActive) 0xFF3A2424 else 0xFF1B2438)

    Surface(
        onClick = onClick,
        modifier = Modifier.onFocusChanged { focused = it.isFocused },
        shape = RoundedCornerShape(7.dp),
        color = if (focused) focusedFill else idleFill,
        border = BorderStroke(if (focused) 2.dp else 1.dp, if (focused) focusedBorder else idleBorder),
    ) {
        Text(label, color = contentCol, fontSize = 12.sp,
            modifier = Modifier.padding(horizontal = 10.dp, vertical = 7.dp))
    }
}

// Lists the titles saved for offline viewing and offers a confirmed delete.
@Composable
fun DownloadsScreen(appCtx: Context, onPlay: (VodPlayback) -> Unit, onBack: () -> Unit) {
    // Only finished downloads are listed. Running, paused and failed items are left out.
    val items = VodDownloader.items.filter { it.status == "complete" }
    // The pending-delete cell is passed to every row as a MutableState, and the confirmation
    // dialog below follows whatever item it holds.
    val confirmDelState = remember { mutableStateOf<DownloadItem?>(null) }
    var confirmDel by confirmDelState
    Column(Modifier.fillMaxSize()) {
        Row(Modifier.fillMaxWidth().padding(horizontal = 32.dp, vertical = 20.dp),
            verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text("Downloads", color = Color(0xFFE8EEFC), fontSize = 24.sp, fontWeight = FontWeight.Bold)
                Text(
                    if (items.isEmpty()) "Keine offline verfügbaren Titel"
                    else items.size.toString() + " offline verfügbar",
                    color = Color(0xFF6B7A99), fontSize = 12.sp)
            }
            TextButton(onClick = onBack) { Text("← Startseite", color = Color(0xFFE8EEFC)) }
        }
        if (items.isEmpty()) {
            Box(Modifier.fillMaxSize(), Alignment.Center) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Text("\uD83D\uDCE5", fontSize = 44.sp); Spacer(Modifier.height(12.dp))
                    Text("Noch keine Downloads", color = Color(0xFFE8EEFC),
                        fontSize = 18.sp, fontWeight = FontWeight.Bold); Spacer(Modifier.height(6.dp))
                    Text("In der Filmdetailseite \u201e\u2b07 Herunterladen\u201c wählen,\num einen Film offline verfügbar zu machen.",
                        color = Color(0xFF6B7A99), fontSize = 14.sp, textAlign = TextAlign.Center)
                }
            }
        } else {
            LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(horizontal = 32.dp, vertical = 8.dp)) {
                // Rows are keyed by download id. Each row is built by DownloadsItemContent from
                // the list and its index.
                items(items.size, key = { items[it].id }) { i ->
                    DownloadsItemContent(items, appCtx, onPlay, confirmDelState)(this, i)
                }
            }
        }
    }
    // The confirmation shows whole megabytes, rounded down: 1,572,864 bytes shows "1 MB". Deleting
    // removes the item through VodDownloader and closes the dialog.
    confirmDel?.let { item ->
        AlertDialog(
            onDismissRequest = { confirmDel = null },
            title = { Text("Download löschen?") },
            text = { Text("„${item.title}“ (${item.downloadedBytes / 1024 / 1024} MB) " +
                "wird vom Gerät entfernt.", color = Color(0xFF8FA3C8), fontSize = 14.sp) },
            confirmButton = {
                TextButton(onClick = {
                    VodDownloader.delete(appCtx, item.id); confirmDel = null
                }) { Text("Löschen") }
            },
            dismissButton = { TextButton(onClick = { confirmDel = null }) { Text("Abbrechen") } },
            containerColor = Color(0xFF10141F))
    }
}

/**
 * Menu for one category in a given scope. Mode 0 offers moving, renaming, resetting and hiding.
 * Mode 1 is an inline multi-select with block moves and bulk hiding. Mode 2 renames. Each change
 * writes to CategoryPrefs and bumps refresh so the list and labels in the dialog are read again.
 * Several mode 0 actions also close the dialog.
 */
@Composable
fun CategoryMenuDialog(
    scope: String,
    cat: Category,
    cats: List<Category>,
    onDismiss: () -> Unit,
) {
    // mode: 0=menu, 1=multi-select, 2=rename
    var mode by remember { mutableStateOf(0) }
    // Multi-select starts with the category that opened the menu.
    var marked by remember { mutableStateOf(setOf(cat.id)) }
    // The rename field starts with the custom name, or the provider name when none is set.
    var label by remember { mutableStateOf(CategoryPrefs.customLabel(scope, cat.id) ?: cat.name) }
    var refresh by remember { mutableStateOf(0) }
    // The category list for multi-select, with stored order and hiding applied; refresh forces it
    // to be read again after each change.
    val visible = remember(cats, refresh) { CategoryPrefs.applyTo(scope, cats) }
    // Decides whether the reset-name button appears; it is read again whenever refresh changes.
    val hasCustom = remember(refresh) { CategoryPrefs.customLabel(scope, cat.id) != null }
    val renameFocus = remember { FocusRequester() }
    val controller = LocalSoftwareKeyboardController.current

    // Entering rename mode focuses the field after 150 ms so it can attach. Returning to mode 0
    // hides the soft keyboard.
    LaunchedEffect(mode) {
        if (mode == 2) { delay(150); runCatching { renameFocus.requestFocus() } }
        if (mode == 0) runCatching { controller?.hide() }
    }

    AlertDialog(
        onDismissRequest = onDismiss,
        title = {
            Text(
                text = when (mode) {
                    // The title shows the category's current label, including any custom name.
                    0 -> CategoryPrefs.labelOf(scope, cat)
                    1 -> "Kategorien markieren (${marked.size} gewählt)"
                    else -> "Kategorie umbenennen"
                },
                color = Color(0xFFE8EEFC),
                fontSize = 18.sp,
                fontWeight = FontWeight.Bold,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
        },
        text = {
            Column(horizontalAlignment = Alignment.Start) {
                when (mode) {
                    0 -> {
                        Text("Kategorie sortieren, umbenennen oder ausblenden", color = Color(0xFF6B7A99), fontSize = 13.sp)
                        Spacer(Modifier.height(16.dp))
                        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                            // Moving up or down uses the full provider list for positions, then
                            // closes the dialog.
                            MenuBtn("▲ Nach oben") { CategoryPrefs.moveUp(scope, cat.id, cats); refresh++; onDismiss() }
                            MenuBtn("▼ Nach unten") { CategoryPrefs.moveDown(scope, cat.id, cats); refresh++; onDismiss() }
                        }
                        Spacer(Modifier.height(10.dp))
                        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                            // Rename reloads the stored label before switching, so the field
                            // starts from the current custom name.
                            MenuBtn("✏️ Umbenennen") { label = CategoryPrefs.customLabel(scope, cat.id) ?: cat.name; mode = 2 }
                            if (hasCustom) MenuBtn("🔁 Name zurücksetzen", Color(0xFF8FA3C8)) { CategoryPrefs.setLabel(scope, cat.id, null); refresh++ }
                            MenuBtn("🎯 Mehrere markieren") { marked = setOf(cat.id); mode = 1 }
                        }
                        Spacer(Modifier.height(10.dp))
                        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                            // Hiding is immediate and closes the dialog. The caller's close
                            // handler then refilters the grid.
                            MenuBtn("🚫 Ausblenden", Color(0xFFFF9B9B), Color(0xFF2A1A1A), Color(0xFF664444)) { CategoryPrefs.hide(scope, cat.id); refresh++; onDismiss() }
                            MenuBtn("👁 Alle wieder einblenden", Color(0xFF8FA3C8)) { CategoryPrefs.unhideAll(scope); refresh++; onDismiss() }
                        }
                        Spacer(Modifier.height(10.dp))
                        // Reset clears order, names and hiding for this scope and keeps the dialog
                        // open.
                        MenuBtn("♻️ Alles zurücksetzen (Reihenfolge · Namen · Ausblenden)", Color(0xFF8FA3C8)) { CategoryPrefs.resetAll(scope); refresh++ }
                    }
                    // ── Multi-Auswahl: INLINE ohne Zusatz-Dialog ─────────────────
                    1 -> {
                        Text("Anklicken markiert. ", color = Color(0xFF6B7A99), fontSize = 13.sp)
                        Spacer(Modifier.height(8.dp))
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                            // "Mark all" takes every currently visible category, so categories
                            // that are already hidden are not included.
                            MiniBtn("✅ Alle markieren") { marked = visible.map { it.id }.toSet() }
                            MiniBtn("⬜ Aufheben") { marked = emptySet() }
                            MiniBtn("👁 Alle einblenden") { CategoryPrefs.unhideAll(scope); refresh++ }
                        }
                        Spacer(Modifier.height(6.dp))
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                            // Block moves need at least one marked id and pass the full provider
                            // list for positions; the flag chooses top or bottom.
                            MiniBtn("▲ Block oben (${marked.size})") { if (marked.isNotEmpty()) { CategoryPrefs.moveBlock(scope, marked.toList(), cats, true); refresh++ } }
                            MiniBtn("▼ Block unten (${marked.size})") { if (marked.isNotEmpty()) { CategoryPrefs.moveBlock(scope, marked.toList(), cats, false); refresh++ } }
                        }
                        Spacer(Modifier.height(6.dp))
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                            // Hides every visible category that is not marked. It does nothing
                            // when all are marked.
                            MiniBtn("🚫 Nur Markierte behalten", true) { val toHide = visible.filter { it.id !in marked }.map { it.id }; if (toHide.isNotEmpty()) { CategoryPrefs.hideMany(scope, toHide); refresh++ } }
                            // Hides exactly the marked categories in one call; an empty selection
                            // is ignored.
                            MiniBtn("🚫 Markierte ausblenden (${marked.size})", true) { if (marked.isNotEmpty()) { CategoryPrefs.hideMany(scope, marked.toList()); refresh++ } }
                            MiniBtn("✓ Fertig", false, true) { onDismiss() }
                        }
                        Spacer(Modifier.height(8.dp))
                        Text("Markiert: ${marked.size} von ${visible.size}", color = Color(0xFF8FA3C8), fontSize = 12.sp)
                        Spacer(Modifier.height(8.dp))
                        // The constraints give the list the height the dialog has left, so the
                        // lazy column has a bounded height to measure against.
                        BoxWithConstraints {
                            LazyColumn(
                                modifier = Modifier.fillMaxWidth().heightIn(max = maxHeight),
                                verticalArrangement = Arrangement.spacedBy(4.dp),
                            ) {
                                // Rows are keyed by id and toggle their own mark on click.
                                items(visible, key = { it.id }) { c ->
                                    val isMarked = c.id in marked
                                    Text(
                                        "${if (isMarked) "☑ " else "☐ "}${CategoryPrefs.labelOf(scope, c)}",
                                        color = Color(0xFFE8EEFC), fontSize = 14.sp,
                                        maxLines = 1, overflow = TextOverflow.Ellipsis,
                                        modifier = Modifier
                                            .fillMaxWidth()
                                            .clickable { marked = if (isMarked) marked - c.id else marked + c.id }
                                            .padding(vertical = 6.dp),
                                    )
                                }
                            }
                        }
                    }
                    // ── Umbenennen ───────────────────────────────────────────────
                    else -> {
                        Text("Neuen Namen für die Kategorie eingeben (leer = Original-Name).", color = Color(0xFF6B7A99), fontSize = 13.sp)
                        Spacer(Modifier.height(12.dp))
                        Surface(
                            shape = RoundedCornerShape(10.dp),
                            color = Color(0xFF141A2A),
                            border = BorderStroke(1.dp, Color(0xFF3A4666)),
                        ) {
                            OutlinedTextField(
                                value = label,
                                onValueChange = { label = it },
                                singleLine = true,
                                label = { Text("Neuer Name", color = Color(0xFF9E9E9E)) },
                                placeholder = { Text(cat.name, color = Color(0xFF6B7A99)) },
                                colors = OutlinedTextFieldDefaults.colors(
                                    focusedBorderColor = Color(brandGreen),
                                    focusedTextColor = Color(0xFFEEEEEE), unfocusedTextColor = Color(0xFFEEEEEE),
                                    cursorColor = Color(brandGreen),
                                ),
                                modifier = Modifier.focusRequester(renameFocus).fillMaxWidth(),
                            )
                        }
                    }
                }
            }
        },
        confirmButton = {
            when (mode) {
                // Multi-select has its own buttons, so the confirm slot holds an empty spacer.
                1 -> Spacer(Modifier.width(0.dp)) // multi has own buttons
                // Saving trims the name and returns to mode 0. The button is disabled while the
                // trimmed name is empty.
                2 -> Button(
                    onClick = {
                        CategoryPrefs.setLabel(scope, cat.id, label.trim().ifEmpty { null })
                        refresh++
                        mode = 0
                    },
                    enabled = label.trim().isNotEmpty(),
                    colors = ButtonDefaults.buttonColors(containerColor = Color(brandGreen)),
                ) { Text("Speichern", color = Color.Black) }
                else -> TextButton(onClick = onDismiss) { Text("Abbrechen", color = Color(0xFF9E9E9E)) }
            }
        },
        dismissButton = {
            if (mode != 2) {
                // Rename mode has no dismiss button; leaving it requires saving, or an outside tap
                // that closes the whole dialog.
                TextButton(onClick = onDismiss) { Text("Schließen", color = Color(0xFF9E9E9E)) }
            }
        },
        containerColor = Color(0xFF10141F),
    )
}

// Small helpers that read or write Compose state cells used by the VOD screens.
private fun downloadItemValue(state: MutableState<DownloadItem>): DownloadItem = state.value

private fun setMovieGridQuery(state: MutableState<String>, query: String) { state.value = query }

/**
 * The suppression silences the compiler warning for an inline function that takes no lambda
 * parameter.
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

private fun setMovieDetailMeta(state: MutableState<TmdbMeta.MovieMeta?>, meta: TmdbMeta.MovieMeta) { state.value = meta }

@Suppress("NOTHING_TO_INLINE")
inline fun setCategoryMenuSelection(state: MutableState<Set<String>>, selection: Set<String>) { state.value = selection }

@Suppress("NOTHING_TO_INLINE")
inline fun setCategoryMenuText(state: MutableState<String>, text: String) { state.value = text }

@Suppress("NOTHING_TO_INLINE")
inline fun setDownloadsItem(state: MutableState<DownloadItem?>, item: DownloadItem) { state.value = item }
