/*
 * Turns a key function on profiles into a key lookup by grid index.
 */
package com.galrolin.iptv

private class ItemKeyFunction(private val key: (Any?) -> Any, private val items: List<Profile>) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
