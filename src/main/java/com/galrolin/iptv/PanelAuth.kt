package com.galrolin.iptv

import com.google.gson.annotations.SerializedName

/** Antwort des Panels auf die Anmeldung. */
data class PanelAuth(
    @SerializedName("user_info") val userInfo: UserInfo,
    @SerializedName("server_info") val serverInfo: ServerInfo
)
