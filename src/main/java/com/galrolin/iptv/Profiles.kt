/*
 * Compose screens let the user pick a profile, add one, and rename or delete one.
 * ProfilePickerScreen keeps a snapshot of ProfileStore.list in state and shows it in a grid of
 * ProfileCard entries followed by an AddProfileCard. Two state fields decide which dialog is open:
 * showAdd for AddProfileDialog and manageFor for ManageProfileDialog. Each dialog callback writes
 * to ProfileStore, rereads the list and then clears that state. The cards use focus changes to
 * draw their highlight, so they work with D-pad navigation as well as touch.
 */
package com.galrolin.iptv

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Profil-Auswahl — Favoriten und Fortsetz-Positionen sind pro Profil getrennt. */
@Composable
fun ProfilePickerScreen(onSelected: (Profile) -> Unit) {
    val ctx = LocalContext.current
    // The grid shows this snapshot and nothing observes ProfileStore. The snapshot changes only
    // through the reassignments in the dialog callbacks below, so any new store mutation on this
    // screen must also reread the list.
    var list by remember { mutableStateOf(ProfileStore.list(ctx)) }
    var showAdd by remember { mutableStateOf(false) }
    var manageFor by remember { mutableStateOf<Profile?>(null) }

    Column(Modifier.fillMaxSize().background(Color(0xFF0B0E14)).padding(40.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        Text("Wer schaut?", color = Color(0xFFE8EEFC), fontSize = 34.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(4.dp))
        Text("Favoriten & Fortsetzen sind pro Profil getrennt", color = Color(0xFF6B7A99), fontSize = 14.sp)
        Spacer(Modifier.height(32.dp))

        // Adaptive(200.dp) fits as many columns of at least 200dp as the width allows. For
        // example, a 960dp screen leaves 880dp after the 40dp padding on each side, and (880 + 24)
        // / (200 + 24) gives 4 columns. weight(1f) gives the grid the height left below the header
        // texts.
        LazyVerticalGrid(GridCells.Adaptive(200.dp), modifier = Modifier.weight(1f).fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(24.dp), horizontalArrangement = Arrangement.spacedBy(24.dp)) {
            // Keying by id keeps each card's remembered focus state with its own profile when the
            // list is reread after a change.
            items(list, key = { it.id }) { p ->
                ProfileCard(p, onClick = { onSelected(p) }, onLongPress = { manageFor = p })
            }
            // The add card is the last grid item, after every profile card.
            item { AddProfileCard(onClick = { showAdd = true }) }
        }
    }

    // AlertDialog opens its own window, so the dialogs can sit outside the Column.
    if (showAdd) {
        // The callback adds the profile, reloads the grid snapshot and then closes the dialog.
        AddProfileDialog(onAdd = { name -> ProfileStore.add(ctx, name); list = ProfileStore.list(ctx); showAdd = false },
            onDismiss = { showAdd = false })
    }
    // A long press on a card sets `manageFor`. Each callback clears it, which closes the dialog.
    manageFor?.let { p ->
        ManageProfileDialog(p,
            onRename = { name -> ProfileStore.rename(ctx, p.id, name); list = ProfileStore.list(ctx); manageFor = null },
            onDelete = { ProfileStore.delete(ctx, p.id); list = ProfileStore.list(ctx); manageFor = null },
            onDismiss = { manageFor = null })
    }
}

@Composable
fun ProfileCard(profile: Profile, onClick: () -> Unit, onLongPress: () -> Unit) {
    // Focus comes from onFocusChanged. When the card is focused, the avatar gets a border and the
    // name switches to the accent colour.
    var focused by remember { mutableStateOf(false) }
    Column(
        Modifier
            .onFocusChanged { focused = it.isFocused }
            .combinedClickable(onClick = onClick, onLongClick = onLongPress),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The conditional border comes after clip and uses the same 24dp shape, so it follows the
        // rounded corners. When the card is not focused, the chain adds nothing.
        Box(
            Modifier.size(120.dp).clip(RoundedCornerShape(24.dp)).background(Color(profile.color))
                .then(if (focused) Modifier.border(3.dp, Color(0xFFFFC94D), RoundedCornerShape(24.dp)) else Modifier),
            contentAlignment = Alignment.Center,
        ) {
            // The avatar shows the first character in upper case, so "anna" shows "A". An empty
            // name shows "?".
            val initial = profile.name.firstOrNull()?.toString()?.uppercase() ?: "?"
            Text(initial, color = Color(0xFF0B0E14), fontSize = 46.sp, fontWeight = FontWeight.Bold)
        }
        Spacer(Modifier.height(10.dp))
        // Long names stay on one line and end with an ellipsis.
        Text(profile.name, color = if (focused) Color(0xFFFFC94D) else Color(0xFFE8EEFC),
            fontSize = 16.sp, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}

@Composable
fun AddProfileCard(onClick: () -> Unit) {
    var focused by remember { mutableStateOf(false) }
    // This card uses the same focus pattern as ProfileCard but a plain click, with no long press.
    Column(Modifier.onFocusChanged { focused = it.isFocused }.clickable(onClick = onClick),
        horizontalAlignment = Alignment.CenterHorizontally) {
        // Unlike ProfileCard, a border is always drawn here. Focus widens it from 1dp to 2dp and
        // changes its colour.
        Box(
            Modifier.size(120.dp).clip(RoundedCornerShape(24.dp)).background(Color(0xFF11172A))
                .border(if (focused) 2.dp else 1.dp, if (focused) Color(0xFFFFC94D) else Color(0xFF232C42), RoundedCornerShape(24.dp)),
            contentAlignment = Alignment.Center,
        ) { Text("＋", color = Color(0xFF8FA3C8), fontSize = 44.sp, fontWeight = FontWeight.Bold) }
        Spacer(Modifier.height(10.dp))
        Text("Neues Profil", color = Color(0xFF8FA3C8), fontSize = 16.sp, fontWeight = FontWeight.Bold)
    }
}

@Composable
fun AddProfileDialog(onAdd: (String) -> Unit, onDismiss: () -> Unit) {
    // The field starts empty. Anlegen stays disabled while the name is blank, so an input such as
    // "  " cannot be submitted. The text is passed on exactly as typed, without trimming.
    var name by remember { mutableStateOf("") }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = { onAdd(name) }, enabled = name.isNotBlank()) { Text("Anlegen") } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Abbrechen") } },
        title = { Text("Neues Profil") },
        text = {
            OutlinedTextField(
                name, { name = it },
                modifier = Modifier.fillMaxWidth(), label = { Text("Name") }, singleLine = true,
                colors = OutlinedTextFieldDefaults.colors(
                    focusedBorderColor = Color(0xFFFFC94D), unfocusedBorderColor = Color(0xFF232C42)),
            )
        },
        containerColor = Color(0xFF10141F),
    )
}

@Composable
fun ManageProfileDialog(profile: Profile, onRename: (String) -> Unit, onDelete: () -> Unit, onDismiss: () -> Unit) {
    // The field is prefilled with the current name. Because this state lives in this composable,
    // it survives a switch to the delete confirmation and back.
    var name by remember { mutableStateOf(profile.name) }
    var confirmDelete by remember { mutableStateOf(false) }

    // While confirmDelete is set, the function returns early, so only the confirmation dialog is
    // shown. Cancelling clears the flag, and the manage dialog comes back with any name the user
    // had typed.
    if (confirmDelete) {
        AlertDialog(
            onDismissRequest = { confirmDelete = false },
            confirmButton = { TextButton(onClick = onDelete) { Text("Löschen") } },
            dismissButton = { TextButton(onClick = { confirmDelete = false }) { Text("Abbrechen") } },
            title = { Text("Profil löschen?") },
            text = { Text("Favoriten und Fortsetz-Positionen von „${profile.name}“ werden entfernt.", color = Color(0xFF8FA3C8), fontSize = 14.sp) },
            containerColor = Color(0xFF10141F),
        )
        return
    }
    // confirmButton is left empty because the rename and delete actions are buttons inside the
    // dialog body.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {},
        dismissButton = { TextButton(onClick = onDismiss) { Text("Abbrechen") } },
        title = { Text("Profil verwalten") },
        text = {
            Column(horizontalAlignment = Alignment.Start) {
                OutlinedTextField(
                    name, { name = it },
                    modifier = Modifier.fillMaxWidth(), label = { Text("Name") }, singleLine = true,
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedBorderColor = Color(0xFFFFC94D), unfocusedBorderColor = Color(0xFF232C42)),
                )
                Spacer(Modifier.height(14.dp))
                // A blank name is ignored and the dialog stays open.
                TextButton(onClick = { if (name.isNotBlank()) onRename(name) }, modifier = Modifier.align(Alignment.Start)) {
                    Text("Umbenennen")
                }
                // Setting the flag makes the next recomposition show the confirmation in place of
                // this dialog.
                TextButton(onClick = { confirmDelete = true }, modifier = Modifier.align(Alignment.Start)) {
                    Text("Profil löschen", color = Color(0xFFFF6B6B))
                }
            }
        },
        containerColor = Color(0xFF10141F),
    )
}
