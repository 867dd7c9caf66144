package com.galrolin.iptv

import com.google.gson.annotations.SerializedName

/** Eine Sendung aus get_short_epg; title kommt Base64-codiert, start/end als "yyyy-MM-dd HH:mm:ss". */
data class EpgEntry(
    @SerializedName("title") val title: String?,
    @SerializedName("start") val start: String?,
    @SerializedName("end") val end: String?
)
