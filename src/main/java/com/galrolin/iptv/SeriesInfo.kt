package com.galrolin.iptv

import com.google.gson.annotations.SerializedName

/** Antwort von get_series_info: Staffeln und Episoden je Staffel-Schluessel ("1", "2", ...). */
data class SeriesInfo(
    @SerializedName("seasons") val seasons: List<SeriesEntry>?,
    @SerializedName("episodes") val episodes: Map<String, List<SeriesEpisode>>?
)

/** Ein benannter Eintrag der Serienliste, etwa eine Staffel. */
data class SeriesEntry(
    @SerializedName("name") val name: String,
    @SerializedName("season_number") val seasonNumber: Int? = null
)

data class SeriesEpisode(
    @SerializedName("id") val id: String,
    @SerializedName("episode_num") val episodeNum: String?,
    @SerializedName("title") val title: String?,
    @SerializedName("container_extension") val containerExtension: String,
    @SerializedName("season") val seasonNum: String,
    @SerializedName("plot") val plot: String?,
    @SerializedName("movie_image") val movieImage: String?,
    @SerializedName("cover_big") val coverBig: String?
)
