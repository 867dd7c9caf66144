/*
 * Declares the Retrofit calls to the panel's player_api.php. Each call sends username and password
 * as query parameters, and a fixed action in the path picks what the panel returns, which is
 * parsed into the named model type. All calls are suspend functions, so they run inside a
 * coroutine; on a non-2xx reply Retrofit throws instead of returning a body.
 */
package com.galrolin.iptv

import retrofit2.http.GET
import retrofit2.http.Query

/** Xtream-Codes-Panel: alle Aufrufe gehen an player_api.php. Ohne action antwortet es mit user_info/server_info. */
interface XtreamApi {
    /**
     * The reply is parsed as PanelAuth, which makes this the call for checking whether a username
     * and password are accepted.
     */
    @GET("player_api.php")
    suspend fun authenticate(@Query("username") username: String, @Query("password") password: String): PanelAuth

    @GET("player_api.php?action=get_live_categories")
    suspend fun getLiveCategories(@Query("username") username: String, @Query("password") password: String): List<Category>

    @GET("player_api.php?action=get_live_streams")
    suspend fun getLiveStreams(@Query("username") username: String, @Query("password") password: String): List<LiveStream>

    @GET("player_api.php?action=get_vod_categories")
    suspend fun getVodCategories(@Query("username") username: String, @Query("password") password: String): List<Category>

    /**
     * The panel sends films without category names; the list is parsed straight into VodStream.
     */
    @GET("player_api.php?action=get_vod_streams")
    suspend fun getVodStreams(@Query("username") username: String, @Query("password") password: String): List<VodStream>

    @GET("player_api.php?action=get_series_categories")
    suspend fun getSeriesCategories(@Query("username") username: String, @Query("password") password: String): List<Category>

    @GET("player_api.php?action=get_series")
    suspend fun getSeries(@Query("username") username: String, @Query("password") password: String): List<SeriesStream>

    /**
     * seriesId is sent as series_id, and the reply is a single SeriesInfo object rather than a
     * list.
     */
    @GET("player_api.php?action=get_series_info")
    suspend fun getSeriesInfo(@Query("username") username: String, @Query("password") password: String, @Query("series_id") seriesId: String): SeriesInfo

    /**
     * Keyed by stream_id, so each call returns the short EPG of one channel.
     */
    @GET("player_api.php?action=get_short_epg")
    suspend fun getShortEpg(@Query("username") username: String, @Query("password") password: String, @Query("stream_id") streamId: String): ShortEpg
}
