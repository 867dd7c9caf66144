/*
 * Holds one film entry as Gson reads it from the panel's get_vod_streams JSON, with helpers that
 * turn a blank poster link or trailer field into "none".
 */
package com.galrolin.iptv

import com.google.gson.annotations.SerializedName

/** Film aus get_vod_streams; categoryName setzt MainViewModel.loadVod. */
data class VodStream(
    @SerializedName("stream_id") val streamId: String,
    @SerializedName("name") val name: String,
    @SerializedName("stream_icon") val streamIcon: String?,
    @SerializedName("category_id") val categoryId: String?,
    @SerializedName("container_extension") val containerExtension: String?,
    @SerializedName("rating_5based") val rating5Based: Double?,
    @SerializedName("added") val added: String?,
    @SerializedName("tmdb") val tmdb: String,
    @SerializedName("trailer") val trailer: String?
) {
    /**
     * Declared in the class body, so it is outside the SerializedName mapping and outside the data
     * class's equals, hashCode and copy.
     */
    var categoryName: String = ""

    /** Poster des Panels, null wenn es keines liefert. */
    fun poster(): String? = streamIcon?.ifBlank { null }

    /**
     * Null, empty and whitespace-only values all count as no trailer.
     */
    fun hasTrailer(): Boolean = !trailer.isNullOrBlank()
}
