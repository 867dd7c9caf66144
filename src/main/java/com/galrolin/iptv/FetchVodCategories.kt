/*
 * Passes the stored user and pass to the given API's VOD-category call and returns its list.
 */
package com.galrolin.iptv

suspend fun fetchVodCategories(api: XtreamApi, creds: CredStore.Creds): List<Category> =
    api.getVodCategories(creds.user, creds.pass)
