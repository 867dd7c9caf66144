package com.galrolin.iptv

/**
 * Passed to ChannelGridKeyAt, this maps every index to a null key.
 */
internal object ChannelGridNoKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null  // liefert für jedes Element null
}
