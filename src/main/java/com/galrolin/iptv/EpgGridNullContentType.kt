package com.galrolin.iptv

/** Default content type for the items: always null. */
internal object EpgGridNullContentType : (Any?) -> Any? {
    /**
     * Ignores its argument, so every item shares the same null content type.
     */
    override fun invoke(channel: Any?): Any? = null
}
