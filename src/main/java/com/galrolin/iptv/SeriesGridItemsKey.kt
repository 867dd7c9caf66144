/*
 * Adapts a key lambda that takes an item into one that takes an index, looking the item up in
 * items first.
 */
package com.galrolin.iptv

class SeriesGridItemsKey(
    private val key: (item: Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        val item = items[index]
        // The cast lets the lambda's nullable result be returned as the non-null Any this class
        // promises.
        @Suppress("UNCHECKED_CAST")
        return (key as (Any?) -> Any)(item)
    }
}
