/*
 * Gson maps account details here; username and password are non-null, while status, expiry and
 * connection counts are nullable strings.
 */
package com.galrolin.iptv

import com.google.gson.annotations.SerializedName

data class UserInfo(
    @SerializedName("username") val username: String,
    @SerializedName("password") val password: String,
    @SerializedName("status") val status: String?,
    @SerializedName("exp_date") val expDate: String?,
    @SerializedName("max_connections") val maxConnections: String?,
    @SerializedName("active_cons") val activeCons: String?
)
