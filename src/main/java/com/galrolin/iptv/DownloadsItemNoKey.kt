/*
 * A key function that returns null for every download item, whatever its fields.
 */
package com.galrolin.iptv

private class DownloadsItemNoKey : Function1<DownloadItem, Nothing?> {
    override fun invoke(it: DownloadItem): Nothing? = null
}
