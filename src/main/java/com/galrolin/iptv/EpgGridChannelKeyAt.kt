/*
 * Turns a per-channel key function into an index lookup by applying it to items[index].
 */
package com.galrolin.iptv

internal class EpgGridChannelKeyAt(
    private val key: (LiveStream) -> Any?,
    private val items: List<LiveStream>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
