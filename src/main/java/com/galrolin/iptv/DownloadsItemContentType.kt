/*
 * Maps a list index to the content type of the item at that index. The supplied function picks the
 * type.
 */
package com.galrolin.iptv

private class DownloadsItemContentType(
    private val contentType: Function1<DownloadItem, Any?>,
    private val items: List<DownloadItem>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
