/*
 * Draws one row of a category list as a full-width surface whose fill, border and text colour come
 * from two flags: the caller's selected and a focus flag tracked here. A click goes to onClick. A
 * long press and a Menu key-down both go to onMenu when it is given; without onMenu the key event
 * passes on and a long press has no handler. An optional FocusRequester lets the caller move focus
 * onto the row.
 */
package com.galrolin.iptv

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Eine Zeile der Kategorienliste (Live, Filme, Serien); Menue-Taste oder langes Druecken oeffnet onMenu. */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun CategoryItem(
    label: String,
    selected: Boolean,
    onClick: () -> Unit,
    onMenu: (() -> Unit)? = null,
    focusRequester: FocusRequester? = null,
    compact: Boolean = false,
) {
    // Local to this row and lost when the row leaves composition; it only feeds the colours and
    // the border.
    var focused by remember { mutableStateOf(false) }
    // For the fill, selected wins over focused, so a selected row that also holds focus keeps the
    // selected fill but still gets the focus border.
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .then(if (focusRequester != null) Modifier.focusRequester(focusRequester) else Modifier)
            .onFocusChanged { focused = it.isFocused }
            .onPreviewKeyEvent { e ->
                if (onMenu != null && e.key == Key.Menu && e.type == KeyEventType.KeyDown) { onMenu(); true } else false
            }
            .combinedClickable(onLongClick = onMenu, onClick = onClick),
        shape = MaterialTheme.shapes.medium,
        color = if (selected) Color(0xFF0A0D16) else if (focused) Color(0xFF1B2438) else Color.Transparent,
        border = if (focused) BorderStroke(2.dp, Color(0xFFFFC951)) else null,
    ) {
        Row {
            // The marker bar is drawn only for the selected row, ahead of the label.
            if (selected) Box(Modifier.width(5.dp).fillMaxHeight().background(Color(0xFFFFC951)))
            // The label takes one line and long labels end in an ellipsis. With compact true it
            // uses 12sp and 6dp vertical padding, otherwise 14sp and 10dp.
            Text(
                text = label,
                color = if (selected) Color(0xFFFFC951) else if (focused) Color(0xFFE8EEFC) else Color(0xFF8FA3C8),
                fontSize = if (compact) 12.sp else 14.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.padding(horizontal = 14.dp, vertical = if (compact) 6.dp else 10.dp),
            )
        }
    }
}
