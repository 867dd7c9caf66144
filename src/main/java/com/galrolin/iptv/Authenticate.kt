package com.galrolin.iptv

/**
 * Takes plain user and pass instead of CredStore.Creds, and uses whichever XtreamApi is passed as
 * testApi.
 */
suspend fun authenticate(testApi: XtreamApi, user: String, pass: String): PanelAuth =
    testApi.authenticate(user, pass)
