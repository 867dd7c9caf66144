/*
 * Handler that puts this channel into channelMenuFor and replaces any channel already stored
 * there.
 */
package com.galrolin.iptv

import androidx.compose.runtime.MutableState

class ChannelGridChannelMenuKeyOpen(
    private val ch: LiveStream,
    private val channelMenuFor: MutableState<LiveStream?>
) : () -> Unit {
    override fun invoke() {
        channelMenuFor.value = ch
    }
}
