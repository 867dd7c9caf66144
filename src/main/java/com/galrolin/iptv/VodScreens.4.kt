package com.galrolin.iptv

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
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
    // searchArmed is not saveable, so a rotation collapses the field back to the button while
    // searchText survives.
    var searchArmed by remember { mutableStateOf(false) }
    var searchFocused by remember { mutableStateOf(false) }
    var gridFocused by remember { mutableStateOf(false) }
    val searchFocus = remember { FocusRequester() }
    // Screens narrower than 1000 dp shrink the category column from 300 dp to 240 dp.
    val narrow = LocalConfiguration.current.screenWidthDp < 1000
    var menuTick by remember { mutableStateOf(0) }

    // Recomputed when menuTick changes because CategoryPrefs.hiddenIds is read here and is not
    // Compose state. A selected category ignores the hidden set. "Alle" hides hidden categories,
    // and an empty set keeps every show. A blank search keeps all shows, and other searches match
    // case-insensitively on the name.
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
    // Keyed only on restoreSeriesId, so seriesFocusLocked and restoreIndex are read once at launch
    // and later changes do not rerun it. If the series is not in the visible list, or
    // restoreSeriesId is null, focus falls back to "Alle".
    LaunchedEffect(restoreSeriesId) {
        if (seriesFocusLocked) return@LaunchedEffect
        if (restoreIndex >= 0) {
            // The wait lets the grid compose first. runCatching absorbs requestFocus failing when
            // the requester is not yet attached.
            delay(150)
            runCatching {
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
                // Counts the filtered list, so the number follows the category and search.
                Text("${visible.size} Serien", color = Color(0xFF6B7A99), fontSize = 12.sp)
            }
            // Der Such-Knopf wird nach dem Anklicken zum Eingabefeld.
            if (searchArmed) {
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
                Surface(
                    onClick = { searchArmed = true },
                    modifier = Modifier.width(300.dp)
                        .onFocusChanged { gridFocused = it.isFocused },
                    shape = MaterialTheme.shapes.extraLarge,
                    color = if (gridFocused) Color(0xFF232C42) else Color(0xFF0B0E14),
                    border = BorderStroke(
                        if (gridFocused) 3.dp else 1.dp,
                        Color(if (gridFocused) 0xFFFFC94D else 0xFF232C42),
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
            TextButton(onClick = onBack) { Text("Zurück") }
            TextButton(onClick = onOpenSettings) { Text("Einstellungen") }
        }

        // Eingabefeld kurz nach dem Aufklappen fokussieren.
        LaunchedEffect(searchArmed) {
            if (!searchArmed) return@LaunchedEffect
            // Waits until the text field is composed and searchFocus is attached. Otherwise
            // requestFocus would fail and be swallowed.
            delay(100)
            runCatching { searchFocus.requestFocus() }
        }
        // Verliert das Feld den Fokus, klappt es wieder zum Knopf zusammen.
        LaunchedEffect(searchFocused) {
            // The 200 ms grace avoids collapsing on a brief focus loss. Regaining focus restarts
            // this effect and cancels the pending collapse. searchText is kept and shown on the
            // button.
            if (searchFocused || !searchArmed) return@LaunchedEffect
            delay(200)
            if (!searchFocused) searchArmed = false
        }

        // Inhalt: Kategorien-Spalte links, Cover-Raster rechts.
        Row(Modifier.fillMaxSize(), verticalAlignment = Alignment.Top) {
            // Sortieren / Ausblenden -> Menue
            var catMenuId by remember { mutableStateOf<Category?>(null) }
            // Keyed on catMenuId so the order is re-read from CategoryPrefs whenever the menu
            // opens or closes.
            val orderedCategories = remember(categories, catMenuId) {
                CategoryPrefs.applyTo("series", categories)
            }
            LazyColumn(
                Modifier.width(if (narrow) 240.dp else 300.dp)
                    .fillMaxHeight()
                    .background(Color(0xFF11172A))
                    .padding(vertical = 14.dp),
            ) {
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
                items(orderedCategories) { cat ->
                    Text(
                        cat.categoryName,
                        color = if (cat.categoryId == selectedCategoryId) Color(0xFFFFC94D) else Color(0xFFE8EEFC),
                        fontSize = 15.sp, maxLines = 1, overflow = TextOverflow.Ellipsis,
                        modifier = Modifier.fillMaxWidth()
                            .combinedClickable(
                                onClick = { onSelectCategory(cat.categoryId) },
                                onLongClick = { catMenuId = cat },
                            )
                            .padding(horizontal = 18.dp, vertical = 10.dp),
                    )
                }
            }
            catMenuId?.let {
                // Closing clears the menu and bumps menuTick, so both the category order and the
                // visible shows are rebuilt with the new settings.
                CategoryMenuDialog("series", it, categories) { catMenuId = null; menuTick++ }
            }

            // Fits as many columns of at least 160 dp as the width allows. For example, a 640 dp
            // grid minus 48 dp padding leaves 592 dp, and (592 + 16) / (160 + 16) gives 3 columns.
            LazyVerticalGrid(
                columns = GridCells.Adaptive(160.dp),
                modifier = Modifier.weight(1f),
                state = gridState,
                contentPadding = PaddingValues(24.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp),
                horizontalArrangement = Arrangement.spacedBy(16.dp),
            ) {
                // seriesId is the item key and must be unique within visible, because Lazy layouts
                // reject duplicate keys.
                items(visible, key = { it.seriesId }) { s ->
                    Surface(
                        onClick = { onOpen(s) },
                        modifier = if (s.seriesId == restoreSeriesId) Modifier.focusRequester(gridFirstFocus) else Modifier,
                        shape = MaterialTheme.shapes.medium,
                        color = Color(0xFF232C42),
                    ) {
                        Text(s.name, color = Color(0xFFE8EEFC), fontSize = 14.sp,
                            fontWeight = FontWeight.Bold, maxLines = 2, overflow = TextOverflow.Ellipsis,
                            modifier = Modifier.padding(horizontal = 10.dp, vertical = 8.dp))
                    }
                }
            }
        }
    }
}
