/*
 * Orders episodes by episodeNum parsed as an integer, so "2" precedes "10"; null or non-numeric
 * numbers become Int.MAX_VALUE and sort last.
 */
package com.galrolin.iptv

class EpisodeNumComparator : Comparator<SeriesEpisode> {
    override fun compare(first: SeriesEpisode, second: SeriesEpisode): Int =
        ((first.episodeNum?.toIntOrNull() ?: Int.MAX_VALUE).compareTo((second.episodeNum?.toIntOrNull()
            ?: Int.MAX_VALUE)))
}
