/*
 * Adapts a per-channel content-type function so a lazy list can call it by index, reading
 * items[index] each time.
 */
package com.galrolin.iptv

internal class EpgGridChannelContentTypeAt(
    private val contentType: (LiveStream) -> Any?,
    private val items: List<LiveStream>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
