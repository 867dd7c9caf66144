/*
 * Generic index-to-key adapter that applies key to items[index] on each call.
 */
package com.galrolin.iptv

internal class EpgGridKeyAt<T>(
    private val key: (T) -> Any?,
    private val items: List<T>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
