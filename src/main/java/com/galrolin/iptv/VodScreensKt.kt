package com.galrolin.iptv

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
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
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay

@Composable
fun CategoryMenuDialog(
    scope: String,
    cat: Category,
    cats: List<Category>,
    onDismiss: () -> Unit,
) {
    // mode: 0=menu, 1=multi-select, 2=rename
    var mode by remember { mutableStateOf(0) }
    // Starts with the category the menu was opened for, so multi-select begins with one row
    // already ticked.
    var marked by remember { mutableStateOf(setOf(cat.id)) }
    var label by remember { mutableStateOf(CategoryPrefs.customLabel(scope, cat.id) ?: cat.name) }
    var refresh by remember { mutableStateOf(0) }
    // CategoryPrefs is not observable Compose state, so bumping refresh is what forces this list
    // to be recomputed after each write. It is also recomputed when cats changes.
    val visible = remember(cats, refresh) { CategoryPrefs.applyTo(scope, cats) }
    // Keyed only on refresh, so the reset-name button appears or disappears only after a write
    // bumps refresh.
    val hasCustom = remember(refresh) { CategoryPrefs.customLabel(scope, cat.id) != null }
    val renameFocus = remember { FocusRequester() }
    val controller = LocalSoftwareKeyboardController.current

    // Runs on every mode switch. Rename waits 150 ms so the text field is composed before focus is
    // requested. runCatching absorbs the exception requestFocus throws while the requester is not
    // yet attached. Returning to the menu hides the keyboard.
    LaunchedEffect(mode) {
        if (mode == 2) { delay(150); runCatching { renameFocus.requestFocus() } }
        if (mode == 0) runCatching { controller?.hide() }
    }

    AlertDialog(
        onDismissRequest = onDismiss,
        title = {
            Text(
                text = when (mode) {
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
                            // Passes the full cats list, not visible, so hidden categories are
                            // available to the reorder.
                            MenuBtn("▲ Nach oben") { CategoryPrefs.moveUp(scope, cat.id, cats); refresh++; onDismiss() }
                            MenuBtn("▼ Nach unten") { CategoryPrefs.moveDown(scope, cat.id, cats); refresh++; onDismiss() }
                        }
                        Spacer(Modifier.height(10.dp))
                        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                            // Reloads the stored label on every entry, so unsaved edits from an
                            // earlier rename are discarded.
                            MenuBtn("✏️ Umbenennen") { label = CategoryPrefs.customLabel(scope, cat.id) ?: cat.name; mode = 2 }
                            // Stays open after resetting; refresh makes hasCustom false, which
                            // removes this button.
                            if (hasCustom) MenuBtn("🔁 Name zurücksetzen", Color(0xFF8FA3C8)) { CategoryPrefs.setLabel(scope, cat.id, null); refresh++ }
                            // Resets the selection to just this category each time multi-select is
                            // entered.
                            MenuBtn("🎯 Mehrere markieren") { marked = setOf(cat.id); mode = 1 }
                        }
                        Spacer(Modifier.height(10.dp))
                        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                            // Hiding closes the dialog, since the category it was opened for is no
                            // longer listed.
                            MenuBtn("🚫 Ausblenden", Color(0xFFFF9B9B), Color(0xFF2A1A1A), Color(0xFF664444)) { CategoryPrefs.hide(scope, cat.id); refresh++; onDismiss() }
                            MenuBtn("👁 Alle wieder einblenden", Color(0xFF8FA3C8)) { CategoryPrefs.unhideAll(scope); refresh++; onDismiss() }
                        }
                        Spacer(Modifier.height(10.dp))
                        // Unlike the other actions, this keeps the dialog open.
                        MenuBtn("♻️ Alles zurücksetzen (Reihenfolge · Namen · Ausblenden)", Color(0xFF8FA3C8)) { CategoryPrefs.resetAll(scope); refresh++ }
                    }
                    // ── Multi-Auswahl: INLINE ohne Zusatz-Dialog ─────────────────
                    1 -> {
                        Text("Anklicken markiert. ", color = Color(0xFF6B7A99), fontSize = 13.sp)
                        Spacer(Modifier.height(8.dp))
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                            // Marks only visible categories; hidden ones are never added.
                            MiniBtn("✅ Alle markieren") { marked = visible.map { it.id }.toSet() }
                            MiniBtn("⬜ Aufheben") { marked = emptySet() }
                            MiniBtn("👁 Alle einblenden") { CategoryPrefs.unhideAll(scope); refresh++ }
                        }
                        Spacer(Modifier.height(6.dp))
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                            // Empty selection is a no-op, so no write happens and refresh is not
                            // bumped.
                            MiniBtn("▲ Block oben (${marked.size})") { if (marked.isNotEmpty()) { CategoryPrefs.moveBlock(scope, marked.toList(), cats, true); refresh++ } }
                            MiniBtn("▼ Block unten (${marked.size})") { if (marked.isNotEmpty()) { CategoryPrefs.moveBlock(scope, marked.toList(), cats, false); refresh++ } }
                        }
                        Spacer(Modifier.height(6.dp))
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                            // Hides every visible category that is not marked. Nothing is written
                            // when all are marked. With 10 visible and 3 marked, 7 are hidden.
                            MiniBtn("🚫 Nur Markierte behalten", true) { val toHide = visible.filter { it.id !in marked }.map { it.id }; if (toHide.isNotEmpty()) { CategoryPrefs.hideMany(scope, toHide); refresh++ } }
                            // Hiding shrinks visible, but marked keeps the hidden ids, so its
                            // count can exceed the rows shown.
                            MiniBtn("🚫 Markierte ausblenden (${marked.size})", true) { if (marked.isNotEmpty()) { CategoryPrefs.hideMany(scope, marked.toList()); refresh++ } }
                            MiniBtn("✓ Fertig", false, true) { onDismiss() }
                        }
                        Spacer(Modifier.height(8.dp))
                        Text("Markiert: ${marked.size} von ${visible.size}", color = Color(0xFF8FA3C8), fontSize = 12.sp)
                        Spacer(Modifier.height(8.dp))
                        // Caps the list at the height the dialog offers, so it scrolls inside the
                        // dialog instead of growing past it.
                        BoxWithConstraints {
                            LazyColumn(
                                modifier = Modifier.fillMaxWidth().heightIn(max = maxHeight),
                                verticalArrangement = Arrangement.spacedBy(4.dp),
                            ) {
                                // Keying by id keeps each row's state tied to its category when a
                                // block move reorders visible.
                                items(visible, key = { it.id }) { c ->
                                    val isMarked = c.id in marked
                                    // The click toggles based on isMarked as captured at
                                    // composition, which the next recomposition refreshes.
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
                        // Blank input is stored as null, which removes the custom label.
                        Text("Neuen Namen für die Kategorie eingeben (leer = Original-Name).", color = Color(0xFF6B7A99), fontSize = 13.sp)
                        Spacer(Modifier.height(12.dp))
                        Surface(
                            shape = RoundedCornerShape(10.dp),
                            color = Color(0xFF141A2A),
                            border = BorderStroke(1.dp, Color(0xFF3A4666)),
                        ) {
                            // renameFocus must be attached here before the effect requests focus.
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
                // confirmButton cannot be empty, so an empty spacer stands in while the
                // multi-select row carries its own Fertig button.
                1 -> Spacer(Modifier.width(0.dp)) // multi has own buttons
                // Trims before saving. Saving returns to the menu rather than closing, and refresh
                // updates the title and hasCustom.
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
                // Absent in rename mode, so the only ways out are Save or a dismiss request.
                TextButton(onClick = onDismiss) { Text("Schließen", color = Color(0xFF9E9E9E)) }
            }
        },
        containerColor = Color(0xFF10141F),
    )
}
