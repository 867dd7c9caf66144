/*
 * Gson fills this wrapper from epg_listings; when the array is missing, the list stays null.
 */
package com.galrolin.iptv

import com.google.gson.annotations.SerializedName

data class ShortEpg(
    @SerializedName("epg_listings") val epgListings: List<EpgEntry>?
)
