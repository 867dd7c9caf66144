/*
 * Builds the live-TV screen. The left column holds sort chips, an optional switch for hidden
 * channels and the category list; the right column holds the channels of the current choice. Local
 * Compose state (selected category, favourites mode, dialog targets, counters) keys remember
 * blocks that reread ChannelPrefs and CategoryPrefs, because Compose does not observe those.
 * Clicks and menus only write one of these MutableStates. The dialogs at the end show while their
 * target is non-null and clear it when they close, and a non-null playGateFor puts a PIN gate in
 * place of the whole screen.
 */
package com.galrolin.iptv

import androidx.activity.compose.BackHandler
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
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay

/**
 * Live-TV: links Sortierung und Kategorien ("Alle Kanäle", "Favoriten (n)", dann die Kategorien nach
 * CategoryPrefs "live"), rechts die Kanäle der Auswahl nach ChannelPrefs (Sortierung, Ausblenden).
 * Menue-Taste oder langes Druecken oeffnet das Kategorie- bzw. Kanalmenue; gesperrte Kanaele fragen
 * vor dem Abspielen die Eltern-PIN ab.
 */
@Composable
fun ChannelGrid(vm: MainViewModel, categories: List<Category>, channels: List<LiveStream>, onPlay: (LiveStream) -> Unit) {
    // The application context is passed into every ChannelPrefs and ParentalControl call here and
    // in the menu classes.
    val appCtx = LocalContext.current.applicationContext
    // A width under 1000dp selects the compact layout. For example, 960dp gives a 240dp side
    // column and smaller text, while 1280dp gives 300dp.
    val compact = LocalConfiguration.current.screenWidthDp < 1000
    // null means no category filter. It is only consulted while favMode is false.
    var selectedCategory by remember { mutableStateOf<String?>(null) }
    // Held as a MutableState rather than a delegate so the header and category items can write it
    // directly.
    val favMode = remember { mutableStateOf(false) }
    // This is a counter, not a flag. Each category click increments it, so choosing the same
    // category twice still restarts the focus effect below; 0 means no click yet.
    val focusListTick = remember { mutableStateOf(0) }
    // Each of these holds the target of one dialog and is null while that dialog is closed.
    val catMenuFor = remember { mutableStateOf<Category?>(null) }
    val channelMenuFor = remember { mutableStateOf<LiveStream?>(null) }
    val lockPinFor = remember { mutableStateOf<LiveStream?>(null) }
    // While non-null, the PIN gate replaces the grid and all dialogs; see below.
    val playGateFor = remember { mutableStateOf<LiveStream?>(null) }
    // sortTick and catTick are read only as remember keys. Incrementing one after a prefs write
    // forces the matching reread.
    var sortTick by remember { mutableStateOf(0) }
    // When true, channels that ChannelPrefs.isHidden flags are appended to the list.
    var showHidden by remember { mutableStateOf(false) }
    var catTick by remember { mutableStateOf(0) }
    // Passed to ChannelGridItem, and focused by the effect below after a category click.
    val firstRowFocus = remember { FocusRequester() }
    val listState = rememberLazyListState()

    // ChannelPrefs and CategoryPrefs are no Compose state: every menu writes them and then clears
    // its own state, which is why those states key the lists.
    val cats = remember(categories, catTick, catMenuFor.value) { CategoryPrefs.applyTo("live", categories) }
    // Moving a channel switches the stored mode to "manual", so the mode is read again after the menu.
    val sortMode = remember(sortTick, channelMenuFor.value) { ChannelPrefs.sortMode(appCtx) }
    // Recomputed when the filter, favourites, sort mode, hidden switch or either channel dialog
    // target changes. The dialog targets are keys because a hide, move or lock write is always
    // followed by closing its menu or PIN dialog.
    val shown = remember(channels, selectedCategory, favMode.value, vm.favorites, sortMode, showHidden,
        channelMenuFor.value, lockPinFor.value) {
        // Favourites take precedence over the category: with favMode on, selectedCategory is
        // ignored even when set. With neither set, all channels pass.
        val base = when {
            favMode.value -> channels.filter { it.streamId in vm.favorites }
            selectedCategory != null -> channels.filter { it.categoryId == selectedCategory }
            else -> channels
        }
        // ChannelPrefs.apply runs after the category filter, so it only works on the chosen
        // subset.
        val visible = ChannelPrefs.apply(appCtx, base)
        // With showHidden on, the base entries flagged hidden are appended after the visible ones,
        // in base order.
        if (showHidden) visible + base.filter { ChannelPrefs.isHidden(appCtx, it.streamId) } else visible
    }
    // hiddenCount takes only the context, so the count does not depend on the chosen category or
    // favourites.
    val hiddenCount = remember(showHidden, channelMenuFor.value) { ChannelPrefs.hiddenCount(appCtx) }

    // Runs again whenever shown becomes a new list, passing the current channels to
    // vm.prefetchEpg.
    LaunchedEffect(shown) { vm.prefetchEpg(shown) }
    // A chosen category moves the focus to its first channel.
    LaunchedEffect(focusListTick.value) {
        // Skips the first composition, where the counter is still 0.
        if (focusListTick.value > 0) {
            // Scrolls to the top before the focus request. runCatching keeps a failing scroll or
            // focus request, such as one with no row attached, from ending the effect with an
            // exception.
            runCatching { listState.scrollToItem(0) }
            // A short wait before requesting focus, after the scroll.
            delay(100)
            runCatching { firstRowFocus.requestFocus() }
        }
    }

    // Checked before any layout, so returning here skips the grid and every dialog while the gate
    // shows.
    val gate = playGateFor.value
    if (gate != null) {
        // Back leaves the gate without playing.
        BackHandler { playGateFor.value = null }
        // The channel was captured in gate, so onPlay still receives it after playGateFor is
        // cleared.
        PinGate(onUnlocked = { playGateFor.value = null; onPlay(gate) })
        return
    }

    // selectedCategory is a delegated var, so it is handed over as a setter lambda; the other
    // states are passed as MutableStates.
    val header = ChannelGridCategoryHeader(selectedCategory, { selectedCategory = it }, compact, vm, favMode, focusListTick)
    val categoryGridItem = CategoryGridItem(cats, selectedCategory, { selectedCategory = it }, compact, favMode, focusListTick, catMenuFor)
    val channelGridItem = ChannelGridItem(shown, vm, appCtx, onPlay, shown, firstRowFocus, compact, playGateFor, channelMenuFor)

    Row(Modifier.fillMaxSize().background(Color(0xFF0B0E14))) {
        Column(
            Modifier
                .width(if (compact) 240.dp else 300.dp)
                .fillMaxHeight()
                .background(Color(0xFF11172A))
                .padding(vertical = 14.dp)
        ) {
            // Each chip stores its mode and increments sortTick so sortMode is read again. The
            // chip whose key equals sortMode is drawn as selected.
            Row(Modifier.padding(horizontal = 10.dp), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                listOf("num" to "Nummer", "name" to "A–Z", "manual" to "Manuell").forEach { (mode, label) ->
                    SortChip(label, sortMode == mode, compact) {
                        ChannelPrefs.setSortMode(appCtx, mode)
                        sortTick++
                    }
                }
            }
            // Hidden channels leave the list; this switch lists them again so they can be unhidden.
            if (hiddenCount > 0 || showHidden) {
                // Flips showHidden, which both shown and hiddenCount use as a key.
                TextButton(onClick = { showHidden = !showHidden }, modifier = Modifier.padding(horizontal = 4.dp)) {
                    Text(
                        if (showHidden) "Ausgeblendete verbergen" else "👁 Ausgeblendete zeigen ($hiddenCount)",
                        color = Color(0xFF8FA3C8), fontSize = 12.sp
                    )
                }
            }
            Spacer(Modifier.height(8.dp))
            // weight(1f) gives this list the height left under the chips and the switch.
            LazyColumn(Modifier.weight(1f)) {
                // The header comes first, followed by one item per entry in cats.
                item { header(this) }
                items(
                    count = cats.size,
                    contentType = ChannelGridContentTypeAt(ChannelGridNullContentType, cats)
                ) { i -> categoryGridItem(this, i) }
            }
        }
        Box(Modifier.weight(1f).fillMaxHeight()) {
            // The empty message depends only on favMode, so an empty category also shows "Keine
            // Kanäle".
            if (shown.isEmpty()) {
                Text(
                    if (favMode.value) "Noch keine Favoriten" else "Keine Kanäle",
                    color = Color(0xFF8FA3C8), fontSize = 16.sp, modifier = Modifier.align(Alignment.Center)
                )
            } else {
                // listState belongs to this list only; the focus effect scrolls it.
                LazyColumn(
                    state = listState,
                    contentPadding = PaddingValues(16.dp),
                    verticalArrangement = Arrangement.spacedBy(4.dp)
                ) {
                    // Lines can share stream ids, so the key carries the line index too.
                    items(
                        count = shown.size,
                        key = ChannelGridKey({ "${it.providerIndex}:${it.streamId}" }, shown),
                        contentType = ChannelGridContentType(ChannelGridNullContentType, shown)
                    ) { i -> channelGridItem(this, i) }
                }
            }
        }
    }

    // On close the dialog clears catMenuFor and increments catTick. Both are keys of cats, so the
    // category order is read again.
    catMenuFor.value?.let { c ->
        CategoryMenuDialog("live", c, categories) {
            catMenuFor.value = null
            catTick++
        }
    }

    // The menu reads the hidden and locked flags fresh on each composition. idx is the first
    // position in shown with the same stream id.
    channelMenuFor.value?.let { ch ->
        AlertDialog(
            onDismissRequest = { channelMenuFor.value = null },
            title = {
                Text(ch.name, color = Color(0xFFE8EEFC), fontSize = 18.sp, fontWeight = FontWeight.Bold,
                    maxLines = 2, overflow = TextOverflow.Ellipsis)
            },
            // Called inside a lambda: a class that implements a composable function type cannot be
            // passed as the slot itself.
            text = {
                ChannelGridChannelMenuContent(
                    isHidden = ChannelPrefs.isHidden(appCtx, ch.streamId),
                    appCtx = appCtx,
                    ch = ch,
                    shown = shown,
                    idx = shown.indexOfFirst { it.streamId == ch.streamId },
                    channelMenuFor = channelMenuFor,
                    lockPinFor = lockPinFor,
                    isLocked = ChannelPrefs.isLocked(appCtx, ch.streamId)
                ).invoke()
            },
            confirmButton = {
                TextButton(onClick = { channelMenuFor.value = null }) { Text("Schließen", color = Color(0xFF6B7A99)) }
            },
            containerColor = Color(0xFF10141F)
        )
    }

    // One dialog both locks and unlocks. locked is read fresh and chooses the title and the value
    // that confirming writes.
    lockPinFor.value?.let { ch ->
        val locked = ChannelPrefs.isLocked(appCtx, ch.streamId)
        // pin and err are keyed on the channel, so opening the dialog for another channel starts
        // with an empty field and no error.
        val pin = remember(ch) { mutableStateOf("") }
        val err = remember(ch) { mutableStateOf(false) }
        AlertDialog(
            onDismissRequest = { lockPinFor.value = null },
            title = {
                Text(if (locked) "FSK18-Sperre aufheben" else "FSK18 sperren", color = Color(0xFFE8EEFC),
                    fontSize = 18.sp, fontWeight = FontWeight.Bold)
            },
            text = {
                Column {
                    Text(ch.name, color = Color(0xFF8FA3C8), fontSize = 14.sp)
                    // This is only a hint: the field and the confirm button still show when no
                    // parent PIN is set.
                    if (!ParentalControl.isEnabled(appCtx)) {
                        Text("Zuerst in den Einstellungen eine Eltern-PIN setzen.", color = Color(0xFF8FA3C8), fontSize = 13.sp)
                    }
                    Spacer(Modifier.height(10.dp))
                    // Typing clears the error, so the wrong-PIN text stays only until the next
                    // edit.
                    OutlinedTextField(
                        value = pin.value,
                        onValueChange = { pin.value = it; err.value = false },
                        label = { Text("Eltern-PIN") },
                        singleLine = true,
                        visualTransformation = PasswordVisualTransformation(),
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword)
                    )
                    if (err.value) Text("Falsche PIN", color = Color(0xFFFF6B6B), fontSize = 14.sp)
                }
            },
            confirmButton = { ChannelGridLockConfirmButton(appCtx, ch, locked, pin, lockPinFor, err).invoke() },
            dismissButton = {
                TextButton(onClick = { lockPinFor.value = null }) { Text("Abbrechen", color = Color(0xFF6B7A99)) }
            },
            containerColor = Color(0xFF10141F)
        )
    }
}

/**
 * Wahl einer Kategorie (catId) oder der Favoriten (fav): setzt den Favoritenmodus, meldet die
 * Kategorie und schickt den Fokus in die Kanalliste.
 */
internal fun channelGridCategoryClicked(
    onSelectCategory: (String?) -> Unit,
    favMode: MutableState<Boolean>,
    focusListTick: MutableState<Int>,
    catId: String?,
    fav: Boolean
) {
    // Every click increments focusListTick, so reselecting the current category still sends focus
    // to the channel list.
    favMode.value = fav
    onSelectCategory(catId)
    focusListTick.value++
}

/**
 * A chip in the sort row. selected changes the fill, border and text colour; compact shrinks the
 * text from 13sp to 11sp.
 */
@Composable
private fun SortChip(label: String, selected: Boolean, compact: Boolean, onClick: () -> Unit) {
    Surface(
        onClick = onClick,
        shape = RoundedCornerShape(8.dp),
        color = if (selected) Color(0xFF1B2438) else Color(0xFF141A2A),
        border = BorderStroke(1.dp, if (selected) Color(0xFFFFC94D) else Color(0xFF3A4666))
    ) {
        Text(
            label,
            color = if (selected) Color(0xFFFFC94D) else Color(0xFF8FA3C8),
            fontSize = if (compact) 11.sp else 13.sp,
            modifier = Modifier.padding(horizontal = 8.dp, vertical = 6.dp)
        )
    }
}
