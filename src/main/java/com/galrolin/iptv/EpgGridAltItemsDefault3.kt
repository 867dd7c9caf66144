package com.galrolin.iptv

/**
 * Generic form of the content-type adapter; an out-of-range index throws.
 */
internal class EpgGridAltItemsDefault3<T>(
    private val contentType: (T) -> Any?,
    private val items: List<T>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
