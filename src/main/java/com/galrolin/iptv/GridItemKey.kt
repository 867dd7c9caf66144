/*
 * Maps a grid index to the key computed for the item at that index.
 */
package com.galrolin.iptv

private class GridItemKey(val key: (item: Any?) -> Any, val items: List<Any?>) : (Int) ->
                            Any {
                            override fun invoke(index: Int): Any = key(items[index])
                        }
