/*
 * Wraps a key function and an item list so that each index resolves to its item's key.
 */
package com.galrolin.iptv

private class ItemKeyLookup(
    private val key: (Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
