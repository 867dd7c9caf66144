/*
 * Draws the menu label for setting or lifting a channel's FSK18 lock, and the locked flag picks
 * both its text and its color.
 */
package com.galrolin.iptv

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

class ChannelGridLockLabel(
    private val isLocked: Boolean
) {
    @Composable
    operator fun invoke() {
            // Locked channels offer to lift the lock, in the same color as the re-show label in
            // ChannelGridHideLabel, and unlocked ones offer to lock.
            Text(
                if (isLocked) "🔓 FSK18-Sperre aufheben" else "🔒 FSK18 sperren",
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 12.dp),
                color = Color(if (isLocked) 0xFF6FCF9F else 0xFFFFC94D),
                fontSize = 14.sp
            )
        }
}
