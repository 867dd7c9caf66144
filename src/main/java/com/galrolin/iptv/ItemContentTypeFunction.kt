/*
 * Maps a grid index to a content type by applying contentType to that profile.
 */
package com.galrolin.iptv

private class ItemContentTypeFunction(
    private val contentType: (Any?) -> Any?,
    private val items: List<Profile>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
