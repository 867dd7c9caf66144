/*
 * Maps a list index to the key of the item at that index. The supplied key function produces the
 * key.
 */
package com.galrolin.iptv

private class DownloadsItemKey(
    private val key: Function1<DownloadItem, Any>,
    private val items: List<DownloadItem>,
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any = key(items[index])
}
