/*
 * Passes the stored user and pass to the given API's getSeries call and returns its series list.
 */
package com.galrolin.iptv

suspend fun fetchSeriesStreams(api: XtreamApi, creds: CredStore.Creds): List<SeriesStream> =
    api.getSeries(creds.user, creds.pass)
