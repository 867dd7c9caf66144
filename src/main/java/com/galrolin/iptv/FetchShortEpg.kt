package com.galrolin.iptv

// Yields null when no API is configured on the model.
suspend fun fetchShortEpg(model: MainViewModel, creds: CredStore.Creds, id: String): ShortEpg? =
    model.api?.getShortEpg(creds.user, creds.pass, streamId = id)
