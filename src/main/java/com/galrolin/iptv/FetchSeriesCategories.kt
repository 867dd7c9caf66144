/*
 * Passes the stored user and pass to the given API's series-category call and returns its list.
 */
package com.galrolin.iptv

suspend fun fetchSeriesCategories(api: XtreamApi, creds: CredStore.Creds): List<Category> =
    api.getSeriesCategories(creds.user, creds.pass)
