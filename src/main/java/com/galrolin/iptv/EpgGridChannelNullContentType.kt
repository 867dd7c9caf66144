package com.galrolin.iptv

/** Default content type for the items: always null. */
internal object EpgGridChannelNullContentType : (LiveStream) -> Any? {
    /**
     * Every channel gets the same null, so all rows share one content type.
     */
    override fun invoke(channel: LiveStream): Any? = null
}
