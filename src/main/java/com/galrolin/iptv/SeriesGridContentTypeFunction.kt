/*
 * Turns a per-category contentType function into the index-based form by reading the category from
 * items.
 */
package com.galrolin.iptv

class SeriesGridContentTypeFunction(private val contentType: (Category) -> Any?, private val items: List<Category>) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = contentType(items[i])
}
