/*
 * Builds the management menu for one channel as a composable lambda. Two buttons move the channel
 * one slot within `shown`, one hides or unhides it, and one starts the lock flow. Each click ends
 * by setting `channelMenuFor` to null, which clears the menu target. The lock button changes no
 * lock itself; it puts the channel into `lockPinFor` so the PIN step can take over.
 */
package com.galrolin.iptv

import android.content.Context
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Kanalmenü: Kanal verschieben, aus-/einblenden und Sperre setzen.
internal class ChannelGridChannelMenuContent(
    val isHidden: Boolean,
    val appCtx: Context,
    val ch: LiveStream,
    val shown: List<LiveStream>,
    val idx: Int,
    val channelMenuFor: MutableState<LiveStream?>,
    val lockPinFor: MutableState<LiveStream?>,
    val isLocked: Boolean
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Column(
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                text = "Kanal verwalten",
                color = Color(0xFF6B7A99),
                fontSize = 13.sp
            )
            Spacer(Modifier.height(14.dp))
            Row(
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top
            ) {
                // The remember keys are appCtx, shown and ch, so the click lambda is rebuilt when
                // the list or the channel changes. Direction -1 goes to ChannelPrefs.move together
                // with the whole shown list.
                val onMoveUp = remember(appCtx, shown, ch) {
                    { ChannelPrefs.move(appCtx, shown, ch.streamId, -1)
                      channelMenuFor.value = null }
                }
                // Enabled only when idx > 0, so the first shown channel can never trigger a move
                // up; for example, idx 0 of 5 disables it.
                Surface(enabled = idx > 0, onClick = onMoveUp, shape = RoundedCornerShape(10.dp),
                    color = Color(0xFF141A2A), border = BorderStroke(1.dp, Color(0xFF3A4666)),
                    content = ComposableSingletonsMainActivityKt.moveUpLabel)
                val onMoveDown = remember(appCtx, shown, ch) {
                    { ChannelPrefs.move(appCtx, shown, ch.streamId, +1)
                      channelMenuFor.value = null }
                }
                // Enabled only when idx < shown.size - 1, so with 5 channels idx 4 disables moving
                // down, and a single-item list disables both move buttons.
                Surface(enabled = idx < shown.size - 1, onClick = onMoveDown, shape = RoundedCornerShape(10.dp),
                    color = Color(0xFF141A2A), border = BorderStroke(1.dp, Color(0xFF3A4666)),
                    content = ComposableSingletonsMainActivityKt.moveDownLabel)
            }
            Spacer(Modifier.height(10.dp))
            // isHidden is a remember key, so once the hidden state flips the lambda is recreated
            // and calls the opposite action (hide versus unhide).
            val onToggleHide = remember(isHidden, appCtx, ch) {
                { if (isHidden) ChannelPrefs.unhide(appCtx, ch.streamId) else ChannelPrefs.hide(appCtx, ch.streamId)
                  channelMenuFor.value = null }
            }
            Surface(onClick = onToggleHide, shape = RoundedCornerShape(10.dp),
                color = Color(0xFF141A2A), border = BorderStroke(1.dp, Color(0xFF3A4666)),
                content = { ChannelGridHideLabel(isHidden)() })
            Spacer(Modifier.height(10.dp))
            // The lambda only stores ch in lockPinFor and closes the menu. isLocked is used only
            // to choose the label below.
            val onSetLock = remember(ch) {
                { lockPinFor.value = ch
                  channelMenuFor.value = null }
            }
            Surface(onClick = onSetLock, shape = RoundedCornerShape(10.dp),
                color = Color(0xFF141A2A), border = BorderStroke(1.dp, Color(0xFF3A4666)),
                content = { ChannelGridLockLabel(isLocked)() })
        }
    }
}
