package com.galrolin.iptv

/** Default content type for the items: always null. */
internal object EpgGridAltItemsDefault1 : (Any?) -> Any? {
    /**
     * Ignores its argument, so every item shares the same null content type.
     */
    override fun invoke(channel: Any?): Any? = null
}
