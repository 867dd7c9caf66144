package com.galrolin.iptv

import com.google.gson.annotations.SerializedName

/** Live-Kanal aus get_live_streams; categoryName und providerIndex setzt MainViewModel nach dem Laden. */
data class LiveStream(
    @SerializedName("stream_id") val streamId: String,
    @SerializedName("num") val num: Int?,
    @SerializedName("name") val name: String,
    @SerializedName("stream_icon") val streamIcon: String?,
    @SerializedName("epg_channel_id") val epgChannelId: String?,
    @SerializedName("category_id") val categoryId: String?
) {
    var categoryName: String = ""
    var providerIndex: Int = 0
}
