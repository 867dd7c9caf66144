package com.galrolin.iptv

/**
 * Takes plain user and pass instead of CredStore.Creds, and uses whichever XtreamApi is passed as
 * api.
 */
suspend fun authenticate(api: XtreamApi, user: String, pass: String): PanelAuth =
    api.authenticate(user, pass)
