/*
 * Maps a list index to its item's content type via contentType.
 */
package com.galrolin.iptv

internal class ChannelGridContentTypeAt(
    val contentType: (Any?) -> Any?,
    val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = contentType(items[i])
}
