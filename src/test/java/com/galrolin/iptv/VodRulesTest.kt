/*
 * Plain JUnit tests, without Robolectric, of how a season is sorted and turned into the play
 * queue.
 */
package com.galrolin.iptv

import org.junit.Assert.assertEquals
import org.junit.Test

/** Rules the series play queue rests on. */
class VodRulesTest {
    /**
     * Only id, episode number, title and extension vary; the season is always "1".
     */
    private fun ep(id: String, num: String?, title: String?, ext: String = "ts") =
        SeriesEpisode(id, num, title, ext, "1", null, null, null)

    @Test
    fun seasonQueueIsInEpisodeOrderWithSeriesUrlsKeysAndFallbackTitles() {
        val creds = CredStore.Creds("http://host:1", "u", "p")
        val show = SeriesStream("9", "Hafenwache", "", null, null, "20")
        val season = listOf(ep("a", "10", "Zehn"), ep("b", "2", null, "mp3"), ep("c", null, "Ohne Nummer"), ep("d", "1", "Eins"))
            .sortedWith(EpisodeNumComparator())
        assertEquals("numeric order, unnumbered last", listOf("d", "b", "a", "c"), season.map { it.id })

        val queue = buildPlaybackList(season, show, "1", creds, "b")
        // Episode b has no title, so its entry is named after the show with season and episode,
        // giving "Hafenwache S1E2".
        assertEquals(listOf("Eins", "Hafenwache S1E2", "Zehn", "Ohne Nummer"), queue.map { it.title })
        // The URL is built as server/series/user/password/id.extension, using the episode's own
        // extension mp3.
        assertEquals("http://host:1/series/u/p/b.mp3", queue[1].url)
        assertEquals("series:b", queue[1].key)
    }
}
