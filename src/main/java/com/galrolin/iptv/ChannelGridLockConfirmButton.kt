/*
 * Confirm button for the PIN step. On click it checks `pin` and, if it is accepted, stores the
 * inverse of `locked` for the channel and clears `lockPinFor`. If the PIN is rejected, it sets
 * `err` and empties `pin` for another attempt.
 */
package com.galrolin.iptv

import android.content.Context
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

// Bestätigungsknopf des PIN-Dialogs: PIN prüfen und Sperre umschalten, sonst Fehler zeigen und PIN leeren.
internal class ChannelGridLockConfirmButton(
    val appCtx: Context,
    val ch: LiveStream,
    val locked: Boolean,
    val pin: MutableState<String>,
    val lockPinFor: MutableState<LiveStream?>,
    val err: MutableState<Boolean>
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // pin is read through its MutableState at click time, so it needs no remember key. locked
        // is a key, so the toggle direction follows the current lock state.
        val onConfirm = remember(appCtx, ch, locked) {
            {
                if (ParentalControl.verify(appCtx, pin.value)) {
                    ChannelPrefs.setLocked(appCtx, ch.streamId, !locked)
                    lockPinFor.value = null
                } else {
                    err.value = true
                    pin.value = ""
                }
            }
        }
        TextButton(
            content = ComposableSingletonsMainActivityKt.lockConfirmLabel,
            onClick = onConfirm
        )
    }
}
