package com.galrolin.iptv

// Schlüssel nach Index: wendet key auf das Element an Position i an.
internal class ChannelGridKeyAt(
    val key: (Any?) -> Any?,
    val items: List<Any?>
) : (Int) -> Any? {
    /**
     * i must lie in 0 until items.size, or items[i] throws.
     */
    override fun invoke(i: Int): Any? = key(items[i])
}
