/*
 * Passes the stored user and pass to the given API's VOD-stream call and returns its list.
 */
package com.galrolin.iptv

suspend fun fetchVodStreams(api: XtreamApi, creds: CredStore.Creds): List<VodStream> =
    api.getVodStreams(creds.user, creds.pass)
