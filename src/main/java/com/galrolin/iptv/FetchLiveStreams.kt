/*
 * Passes the stored user and pass to the given API's live-stream call and returns its list.
 */
package com.galrolin.iptv

suspend fun fetchLiveStreams(api: XtreamApi, creds: CredStore.Creds): List<LiveStream> =
    api.getLiveStreams(creds.user, creds.pass)
