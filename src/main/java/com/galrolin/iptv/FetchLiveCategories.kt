/*
 * Passes the stored user and pass to the given API's live-category call and returns its list.
 */
package com.galrolin.iptv

suspend fun fetchLiveCategories(api: XtreamApi, creds: CredStore.Creds): List<Category> =
    api.getLiveCategories(creds.user, creds.pass)
