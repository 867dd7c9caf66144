package com.galrolin.iptv

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.focusable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items as gridItems
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Hidden sets and pins are read from prefs once, edited locally, and reach the caller only through
 * onConfirm. The gear instead calls onDismiss without passing them on.
 */
@Composable
internal fun CategoryMenuDialog(
    onConfirm: (sortAsc: Boolean, checked: Set<String>, hiddenNow: Set<String>, groupPinnedNow: Set<String>, hideAllNow: Boolean) -> Unit,
    onDismiss: () -> Unit,
) {
    var hidden by remember {
        mutableStateOf(prefs.getStringSet(SK_HIDDEN_MV, emptySet()).orEmpty())
    }
    var hiddenPinned by remember {
        mutableStateOf(prefs.getStringSet(SK_HIDDEN_MV_PINNED, emptySet()).orEmpty())
    }
    var hideAll by remember { mutableStateOf(levelHideAll("MV")) }
    var groupPinned by remember {
        mutableStateOf(prefs.getStringSet(SK_GROUP_PINNED_MV, emptySet()).orEmpty())
    }
    var showHidden  by remember { mutableStateOf(false) }

    // If every category is hidden, surface that view immediately
    LaunchedEffect(Unit) {
        // This runs once, on first composition. If Hide All is on, or both hidden sets already
        // cover every category, the dialog opens on the hidden view instead of an empty grid. An
        // empty category list also satisfies containsAll, so it opens on the hidden view too.
        if (hideAll || (hidden + hiddenPinned).containsAll(categories.toSet())) showHidden = true
    }

    val filtered = categories
        .filter {
            // The hidden view lists only categories in either hidden set and ignores the exclusion
            // rules. The normal view also drops any name matched by a Rules.compiledGroupExc
            // regex.
            if (showHidden) it in (hidden + hiddenPinned)
            else { it !in hidden && it !in hiddenPinned && Rules.compiledGroupExc.none { re -> re.containsMatchIn(it) } }
        }
        .let { list -> if (sortAsc) list.sortedWith(::naturalGroupComparator) else list }

    val firstFocus = remember { FocusRequester() }
    // requestFocus throws when the requester is not attached to a node. The exception is swallowed
    // so that opening the dialog never fails on focus.
    LaunchedEffect(Unit) { try { firstFocus.requestFocus() } catch (_: Exception) {} }

    var confirmView by remember { mutableStateOf(false) }
    var changePassword by remember { mutableStateOf(false) }
    // This is recomputed on each recomposition, so it reflects the hides made in this dialog.
    val visibleCount = categories.count {
        it !in hidden && it !in hiddenPinned &&
        Rules.compiledGroupExc.none { re -> re.containsMatchIn(it) }
    }

    if (confirmView) {
        val hiddenCount = categories.count { it in (hidden + hiddenPinned) }
        // Pins match by case-insensitive substring, so a pin "news" counts "World News" as pinned
        // as well.
        val pinnedCount = categories.count { groupPinned.any { p -> it.contains(p, ignoreCase = true) } }
        AlertDialog(
            onDismissRequest = { confirmView = false },
            confirmButton      = { TextButton(onClick = { confirmView = false }) { Text("OK") } },
            dismissButton      = { TextButton(onClick = { confirmView = false }) { Text("Cancel") } },
            title = { Text("Confirm", color = dlgTitle) },
            text  = { Text("Hidden: $hiddenCount / Pinned: $pinnedCount", color = dlgText) },
            containerColor = dlgBg
        )
        // While the confirm dialog is open, the category panel is not drawn. The state remembered
        // above stays in place, so closing the dialog restores the same edits.
        return
    }

    // ── UI ────────────────────────────────────────────────────────────────
    Box(
        modifier = Modifier
            .fillMaxWidth().fillMaxHeight(0.88f)
            .clip(RoundedCornerShape(12.dp))
            .background(dlgBg)
    ) {
        Column(Modifier.fillMaxSize().padding(14.dp)) {

            // Header
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.SpaceBetween, modifier = Modifier.fillMaxWidth()) {
                Text("Categories", color = dlgTitle, fontSize = 17.sp, fontWeight = FontWeight.Bold)
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                    // Gear → Settings
                    SearchIconActionButton(modifier = Modifier.focusable(enabled = false), onClick = onDismiss) {
                        Icon(Icons.Filled.Settings, contentDescription = "Settings", tint = Color(0xFFD8BBFF), modifier = Modifier.size(17.dp))
                    }
                    // X → Confirm
                    SearchIconActionButton(modifier = Modifier.focusable(enabled = false), onClick = { onConfirm(sortAsc, hidden, hiddenPinned, groupPinned, hideAll) }) {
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
                    MiniBtn(if (showHidden) "All" else "Hidden", isGold = false) { showHidden = !showHidden }
                    // Hide All is written through levelHideAll/levelShowAll at once rather than
                    // waiting for Apply. Only its current value also travels through onConfirm.
                    MiniBtn("Hide All", isActive = hideAll) { val newState = !hideAll; hideAll = newState; if (newState) levelHideAll("MV", true) else levelShowAll("MV", true) }
                    // The sort order is saved to prefs immediately. Switching to ascending reloads
                    // the hidden set from prefs, which drops any hide/unhide changes to that set
                    // made in this dialog. hiddenPinned is left untouched.
                    MiniBtn("↕") { val n = !sortAsc; sortAsc = n; prefs.edit().putBoolean(SK_GROUPS_SORT_ASC_MV, n).apply(); if (n) hidden = prefs.getStringSet(SK_HIDDEN_MV, emptySet()).orEmpty() }
                    // This clears every category containing "fav" from both hidden sets, so
                    // favourites become visible again.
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
                // Category names are the item keys, so they must be distinct. The lazy grid throws
                // when two items share a key.
                gridItems(filtered, key = { it }) { g ->
                    val isPinned = groupPinned.any { p -> g.contains(p, ignoreCase = true) }
                    val isHidden = g in hidden || g in hiddenPinned
                    // Hidden takes precedence over pinned, so a category that is both shows only
                    // the hidden marker.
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
                        // Each click steps one level. A hidden category is unhidden and unpinned,
                        // a pinned one is unpinned, and any other is hidden.
                        when {
                            isHidden -> {
                                hidden = hidden - g; hiddenPinned = hiddenPinned - g
                                groupPinned = groupPinned - g
                            }
                            isPinned -> { groupPinned = groupPinned - g }
                            else     -> {
                                // Categories whose names contain "fav" can never be hidden from
                                // the grid.
                                if (g.contains("fav", ignoreCase = true) || g.contains("favorit", ignoreCase = true)) return@MenuBtn
                                // A category can be hidden only while more than five remain
                                // visible. The count covers the whole list rather than the current
                                // view, so the grid never drops to five or fewer visible entries.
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
                MenuBtn("Reload", accent = Color(0xFF2A2240)) {
                    // This clears the cached app data without keeping any URLs and leaves the
                    // WebView alone. It then flags a movie reload and hands over the current
                    // selections as Apply does.
                    ensurePortalReady {
                        clearAppCaches(exceptUrls = emptySet(), clearWebView = false)
                        forceReloadMoviesAfterLibDump = true
                        onConfirm(sortAsc, hidden, hiddenPinned, groupPinned, hideAll)
                    }
                }
                Button(
                    onClick = { onConfirm(sortAsc, hidden, hiddenPinned, groupPinned, hideAll) },
                    modifier = Modifier.weight(1f).height(38.dp),
                    shape = RoundedCornerShape(10.dp),
                    contentPadding = PaddingValues(horizontal = 12.dp, vertical = 6.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = Color(0xFFFFD54F), contentColor = Color(0xFF2B2B00)),
                ) { Text("Apply", fontSize = 12.sp) }
            }

            if (changePassword) ChangePasswordDialog(onDismiss = { changePassword = false })
        }
    }
}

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
    val focusedBorderCol = Color(if (isGold) 0xFF1A2238 else 0xFFFFC94D)
    val focusedFill = Color(if (isGold) 0xFFFFD975 else 0xFF1B2438)
    val shp = RoundedCornerShape(10.dp)

    val containerCol = if (focused) focusedFill else accent

    val borderWith = if (focused) 2.dp else 1.dp

    Surface(
        onClick = onClick,
        modifier = Modifier.onFocusChanged { focused = it.isFocused },
        shape = shp,
        color = containerCol,
        border = BorderStroke(borderWith, if (focused) focusedBorderCol else idleBorder),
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
    // isGold overrides isActive for every colour.
    val contentCol = Color(if (isGold) 0xFF0A0D16 else if (isActive) 0xFFFF9B9B else 0xFFE8EEFC)
    val idleFill = if (isGold) Color(0xFFFFC94D) else Color(if (isActive) 0xFF2A1A1A else 0xFF141A2A)
    val idleBorder = if (isGold) Color(0xFFFFC94D) else Color(if (isActive) 0xFF664444 else 0xFF3A4666)

    var focused by remember { mutableStateOf(false) }

    val focusedBorder = if (isGold) Color(0xFF1A2238) else Color(0xFFFFC94D)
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
