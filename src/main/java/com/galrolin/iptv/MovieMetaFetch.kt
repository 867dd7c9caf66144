package com.galrolin.iptv

/** Lädt Film-Daten über die TMDB-ID. Ohne TMDB kein Metadaten-Abruf. */
suspend fun fetchMovieMeta(movie: VodStream): TmdbMeta.MovieMeta? {
    val tmdbId = movie.tmdb
    // A null or blank tmdb id returns null before TmdbMeta.fetchMovie is called.
    if (tmdbId.isNullOrBlank()) return null
    return TmdbMeta.fetchMovie(tmdbId)
}
