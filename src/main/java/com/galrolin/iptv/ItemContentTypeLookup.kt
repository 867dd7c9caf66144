/*
 * Wraps a content-type function and an item list so each index maps to its item's content type.
 */
package com.galrolin.iptv

private class ItemContentTypeLookup(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
