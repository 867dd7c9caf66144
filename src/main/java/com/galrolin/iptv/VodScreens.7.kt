package com.galrolin.iptv

import java.util.Calendar

// Builds the playback queue for a season; an episode without a title gets "<series> S<season>E<number>".
internal fun buildPlaybackList(
    episodes: List<SeriesEpisode>,
    series: SeriesStream,
    seasonKey: String,
    creds: CredStore.Creds,
    selectedId: String?,
): List<VodPlayback> = episodes.map { episode ->
    VodPlayback(
        url = creds.seriesUrl(episode.id, episode.containerExtension ?: "mp4"),
        title = episode.title ?: (series.name + " S" + seasonKey + "E" + episode.episodeNum),
        watchKey = "series:${episode.id}",
        isSelected = episode.id == selectedId,
    )
}

fun movieYear(movie: VodStream): String {
    // A name like "Heat (1995)" yields "1995" and takes precedence over the added timestamp.
    Regex("""\((\d{4})\)""").find(movie.name)?.groupValues?.getOrNull(1)?.let { return it }
    // Returns "" when added is missing or not numeric.
    val addedSeconds = movie.added?.toLongOrNull() ?: return ""
    // The added value is taken as epoch seconds, so it is scaled to milliseconds; the year follows
    // the device's default time zone.
    return Calendar.getInstance().apply { timeInMillis = addedSeconds * 1000L }
        .get(Calendar.YEAR)
        .toString()
}
