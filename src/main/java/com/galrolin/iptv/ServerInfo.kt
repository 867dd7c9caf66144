/*
 * Gson maps the server's url, port (kept as text) and optional server_protocol into this record.
 */
package com.galrolin.iptv

import com.google.gson.annotations.SerializedName

data class ServerInfo(
    @SerializedName("url") val url: String,
    @SerializedName("port") val port: String,
    @SerializedName("server_protocol") val serverProtocol: String?
)
