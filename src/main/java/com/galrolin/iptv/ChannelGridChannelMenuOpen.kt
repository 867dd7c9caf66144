/*
 * Handler that puts this channel into channelMenuFor when invoked and replaces any channel already
 * stored there.
 */
package com.galrolin.iptv

import androidx.compose.runtime.MutableState

class ChannelGridChannelMenuOpen(
    private val ch: LiveStream,
    private val channelMenuFor: MutableState<LiveStream?>
) : () -> Unit {
    override fun invoke() {
        channelMenuFor.value = ch
    }
}
