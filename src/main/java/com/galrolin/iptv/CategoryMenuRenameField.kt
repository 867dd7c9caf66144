/*
 * A single-line text field for typing a new name. It writes each edit straight into the shared
 * label state, and it attaches the given focus requester so the caller can move focus into it once
 * it has been composed.
 */
package com.galrolin.iptv

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The caller owns the label state. Reading label.value here makes the field recompose whenever
 * that state changes from outside, as well as from typing.
 */
private class CategoryMenuRenameField(
    private val renameFocus: FocusRequester,
    private val label: MutableState<String>,
    private val cat: Category,
) {
    @Composable
    operator fun invoke() {
        androidx.compose.material3.TextField(
            value = label.value,
            onValueChange = { label.value = it },
            modifier = Modifier
                .fillMaxWidth()
                .focusRequester(renameFocus)
                .padding(horizontal = 12.dp, vertical = 8.dp),
            placeholder = {
                Text(
                    "Enter new name",
                    color = Color(0xFF666666),
                    fontSize = 15.sp,
                )
            },
            singleLine = true,
            colors = androidx.compose.material3.TextFieldDefaults.colors(
                focusedTextColor = Color(0xFFE8EEFC),
                unfocusedTextColor = Color(0xFFE8EEFC),
                focusedContainerColor = Color.Transparent,
                unfocusedContainerColor = Color.Transparent,
                focusedIndicatorColor = Color.Transparent,
                unfocusedIndicatorColor = Color.Transparent,
            ),
        )
    }
}
