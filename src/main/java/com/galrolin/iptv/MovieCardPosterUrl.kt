/*
 * Gets a movie's poster URL on demand from its tmdb value. The result may be null.
 */
package com.galrolin.iptv

internal class MovieCardPosterUrl(private val movie: VodStream) : Function0<String?> {
    override operator fun invoke(): String? = TmdbMeta.posterUrl(movie.tmdb)
}
