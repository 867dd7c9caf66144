/*
 * Adapts a content-type lambda that takes an item into one that takes an index, looking the item
 * up in items first.
 */
package com.galrolin.iptv

class SeriesGridItemsContentType(
    private val contentType: (item: Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        val item = items[index]
        return contentType(item)
    }
}
