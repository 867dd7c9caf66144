/*
 * Turns a per-category key function into the index-based form by looking up items[i].
 */
package com.galrolin.iptv

class SeriesGridKeyFunction(private val key: (Category) -> Any?, private val items: List<Category>) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = key(items[i])
}
