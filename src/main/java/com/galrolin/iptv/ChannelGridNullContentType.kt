/*
 * A single shared function object that returns null for any item passed in.
 */
package com.galrolin.iptv

/**
 * `{ null }` contentType for LazyListScope.items().
 */
internal object ChannelGridNullContentType : (Any?) -> Nothing? {
    /**
     * The argument is ignored, so every row shares one content type.
     */
    override fun invoke(@Suppress("UNUSED_PARAMETER") any: Any?): Nothing? = null
}
