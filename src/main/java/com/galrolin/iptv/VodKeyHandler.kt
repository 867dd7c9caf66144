/*
 * Maps key-down events from a remote or keyboard to playback actions and returns true when a key
 * is consumed. While a next-item countdown is pending, only confirm and back act. Play/pause and
 * seeking are then ignored, but their keys are still consumed.
 */
package com.galrolin.iptv

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import androidx.media3.exoplayer.ExoPlayer

internal class VodKeyHandler(
    private val nextPending: Boolean,
    private val onCancelNext: () -> Unit,
    private val onBack: () -> Unit,
    private val onAdvanceNow: () -> Unit,
    private val player: ExoPlayer?,
    private val osdMsg: MutableState<String>,
    private val showOsd: MutableState<Boolean>
) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean {
        // Key-up events are not consumed, so each press acts only once.
        if (event.type != KeyEventType.KeyDown) return false
        return when (event.key) {
            Key.DirectionCenter,
            Key.Enter -> { if (nextPending) { onAdvanceNow(); true } else false }
            Key.MediaPlayPause -> {
                if (!nextPending && player != null) {
                    if (player.isPlaying) { player.pause(); osdMsg.value = "Pause" }
                    else              { player.play();  osdMsg.value = "▶"     }
                    showOsd.value = true
                }
                true
            }
            Key.DirectionLeft,
            Key.MediaRewind -> { if (!nextPending) seekVod(player, osdMsg, showOsd, -10_000L); true }
            Key.DirectionRight,
            Key.MediaFastForward -> { if (!nextPending) seekVod(player, osdMsg, showOsd, 10_000L); true }
            Key.Back, Key.Escape -> {
                // The first Back cancels a pending countdown, and a second Back then calls onBack.
                if (nextPending) onCancelNext() else onBack()
                true
            }
            else -> false
        }
    }
}
