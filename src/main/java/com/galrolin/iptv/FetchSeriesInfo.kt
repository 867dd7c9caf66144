/*
 * Passes the stored user and pass, plus the series id as a named argument, to the API's
 * series-info call.
 */
package com.galrolin.iptv

suspend fun fetchSeriesInfo(api: XtreamApi, creds: CredStore.Creds, seriesId: String): SeriesInfo =
    api.getSeriesInfo(creds.user, creds.pass, seriesId = seriesId)
