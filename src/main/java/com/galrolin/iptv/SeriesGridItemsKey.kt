package com.galrolin.iptv

import kotlin.jvm.internal.Lambda

class SeriesGridItemsKey(
    private val key: (item: Any?) -> Any?,
    private val items: List<Any?>,
) : Lambda<Any>(1), (Int) -> Any {
    /**
     * Looks up the item at index and returns its key; an index outside items throws.
     */
    override fun invoke(index: Int): Any {
        val item = items[index]
        @Suppress("UNCHECKED_CAST")
        return (key as (Any?) -> Any)(item)
    }
}
