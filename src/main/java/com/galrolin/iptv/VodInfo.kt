/*
 * Gson keeps info and movie_data as untyped maps, and either may be null.
 */
package com.galrolin.iptv

import com.google.gson.annotations.SerializedName

data class VodInfo(
    @SerializedName("info") val info: Map<String, Any>?,
    @SerializedName("movie_data") val movieData: Map<String, Any>?
)
