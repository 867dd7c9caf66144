package com.galrolin.iptv

import android.content.Context
import androidx.compose.runtime.MutableState

class ChannelGridPlayGate(
    private val appCtx: Context,
    private val ch: LiveStream,
    private val onPlay: (LiveStream) -> Unit,
    private val playGateFor: MutableState<LiveStream?>
) : () -> Unit {
    /**
     * Lock state is looked up on every call, not when this handler is built.
     */
    override fun invoke() {
        // A locked channel opens the play gate instead of playing.
        if (ChannelPrefs.isLocked(appCtx, ch.streamId)) playGateFor.value = ch
        else onPlay(ch)
    }
}
