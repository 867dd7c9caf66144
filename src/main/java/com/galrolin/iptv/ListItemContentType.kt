/*
 * Maps a list index to the content type of the item at that index, using the given function.
 */
package com.galrolin.iptv

private class ListItemContentType(val contentType: (item: Any?) -> Any?, val items: List<Any?>) : (Int) ->
                           Any? {
                           override fun invoke(index: Int): Any? = contentType(items[index])
                       }
