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

private var currentScope: String = "movies"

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
    var query by rememberSaveable { mutableStateOf("") }
    var searchOpen by remember { mutableStateOf(false) }
    var searchFocused by remember { mutableStateOf(false) }
    val searchFocus = remember { FocusRequester() }
    val gridState = androidx.compose.foundation.lazy.grid.rememberLazyGridState()
    // Focus target for returning from a movie to the grid.
    val restoreFocus = remember { FocusRequester() }
    // Below 1000 dp of screen width, the category column narrows from 300 to 240 dp.
    val compact = LocalConfiguration.current.screenWidthDp < 1000

    // Bumped when Categories settings change so the list re-filters.
    var bump by remember { mutableStateOf(0) }

    // Recomputed only when a key changes; CategoryPrefs is read inside, so a change to hidden
    // categories shows up only after bump changes. A selected category skips the hidden-category
    // filter, so it still lists its movies even if that category is hidden.
    val filtered = remember(movies, query, selectedCategoryId, bump) {
        val base = when {
            selectedCategoryId != null -> movies.filter { it.categoryId == selectedCategoryId }
            else -> {
                val hidden = CategoryPrefs.hiddenIds("movies")
                if (hidden.isEmpty()) movies else movies.filter { it.categoryId !in hidden }
            }
        }
        // The search applies after the category filter and ignores case; a query of only spaces
        // counts as blank and returns every movie in base.
        if (query.isBlank()) base else base.filter { it.name.contains(query, ignoreCase = true) }
    }
    // This is -1 when restoreStreamId is null or the movie is no longer in the filtered list, for
    // example when a search or category hides it.
    val restoredIndex = filtered.indexOfFirst { it.streamId == restoreStreamId }
    val firstCategoryFocus = remember { FocusRequester() }

    // Returning from the player should always put the user back into the
    // content browsing flow. Only restore card focus if they came from a card.
    val searchActive = searchOpen || searchFocused
    // Keyed only on restoreStreamId, so this runs once per returned movie and uses searchActive as
    // it was in that composition; an open or focused search keeps focus where it is.
    LaunchedEffect(restoreStreamId) {
        if (searchActive) return@LaunchedEffect
        if (restoredIndex < 0) {
            // The wait gives the category list time to lay out before focus is requested.
            // runCatching absorbs the failure when the requester is not attached yet.
            delay(150)
            runCatching { firstCategoryFocus.requestFocus() }
            return@LaunchedEffect
        }
        delay(150)
        runCatching {
            // Scrolling comes first because a lazy grid composes only visible items, and the card
            // holding restoreFocus must exist before focus can move to it.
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
            Column(Modifier.weight(1f)) {
                Text(
                    "Filme",
                    color = Color(0xFFE8EEFC),
                    fontSize = 24.sp, fontWeight = FontWeight.Bold
                )
                Text("${filtered.size} Filme", color = Color(0xFF6B7A99), fontSize = 12.sp)
            }

            // While search is open, show the real text field; otherwise a
            // clickable placeholder that opens it.
            if (searchOpen) {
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
            TextButton(onClick = onBack) {
                Text("✕", color = Color(0xFFFBFBFC), fontWeight = FontWeight.Medium)
            }
            TextButton(onClick = onOpenSettings) {
                Text("✦", color = Color(0xFFFBFBFC), fontWeight = FontWeight.Medium)
            }
        }

        // Move focus into the field shortly after it appears.
        LaunchedEffect(searchOpen) {
            // The text field is composed only after searchOpen turns true, so the short wait lets
            // its focus requester attach.
            if (searchOpen) {
                delay(100)
                runCatching { searchFocus.requestFocus() }
            }
        }
        // Collapse the field shortly after it loses focus.
        LaunchedEffect(searchFocused) {
            // A change in searchFocused restarts this effect, so if focus returns within 200 ms
            // the field stays open. When it closes, query is kept and the placeholder shows it.
            if (!searchFocused && searchOpen) {
                delay(200)
                if (!searchFocused) searchOpen = false
            }
        }

        // The spinner shows only on a first load; during a reload with movies already present, the
        // old grid stays visible.
        if (vm.vodLoading && movies.isEmpty()) {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(color = Color(0xFFFFC94D))
            }
        } else {
            Row(Modifier.fillMaxSize()) {
                var menuCategory by remember { mutableStateOf<Category?>(null) }

                // Left: category list
                val usedCategories = remember(categories, menuCategory) {
                    CategoryPrefs.applyTo("movies", categories)
                }
                LazyColumn(
                    modifier = Modifier
                        .width(if (compact) 240.dp else 300.dp)
                        .fillMaxHeight()
                        .background(Color(0xFF11172A))
                        .padding(vertical = 14.dp)
                ) {
                    categoryItems(
                        usedCategories,
                        selectedCategoryId,
                        onSelectCategory,
                        firstCategoryFocus,
                        setMenuCategory = { menuCategory = it }
                    )
                }

                menuCategory?.let { picked ->
                    CategoryMenuDialog(
                        "movies",
                        picked,
                        categories,
                        {
                            menuCategory = null
                            // The bump makes the movie filter re-read the hidden categories after
                            // the dialog has changed them.
                            bump++
                        }
                    )
                }

                LazyVerticalGrid(
                    columns = GridCells.Adaptive(minSize = 160.dp),
                    modifier = Modifier.weight(1f),
                    state = gridState,
                    contentPadding = PaddingValues(24.dp),
                    verticalArrangement = Arrangement.spacedBy(16.dp),
                    horizontalArrangement = Arrangement.spacedBy(16.dp)
                ) {
                    // streamId is the item key, so it must be unique within filtered; the grid
                    // rejects duplicate keys.
                    items(filtered, key = { it.streamId }) { movie ->
                        MovieCard(
                            movie = movie,
                            isSelected = movie.streamId == restoreStreamId,
                            onOpen = onOpen,
                            restoreFocus = restoreFocus
                        )
                    }
                }
            }
        }
    }
}
