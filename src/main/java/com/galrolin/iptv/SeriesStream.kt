package com.galrolin.iptv

import com.google.gson.annotations.SerializedName

/** Serie aus get_series; categoryName setzt MainViewModel.loadSeries. */
data class SeriesStream(
    @SerializedName("series_id") val seriesId: String,
    @SerializedName("name") val name: String,
    @SerializedName("cover") val cover: String,
    @SerializedName("plot") val plot: String?,
    @SerializedName("genre") val genre: String?,
    @SerializedName("category_id") val categoryId: String?
) {
    var categoryName: String = ""
}
