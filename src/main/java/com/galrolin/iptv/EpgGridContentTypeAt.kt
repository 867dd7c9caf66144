/*
 * Generic index adapter that returns contentType(items[index]) for any item type.
 */
package com.galrolin.iptv

internal class EpgGridContentTypeAt<T>(
    private val contentType: (T) -> Any?,
    private val items: List<T>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
