/*
 * Handler that toggles this channel's favorite status by its stream id.
 */
package com.galrolin.iptv

class ChannelGridFavoriteToggle(
    private val vm: MainViewModel,
    private val ch: LiveStream
) : () -> Unit {
    override fun invoke() {
        vm.toggleFavorite(ch.streamId)
    }
}
