/*
 * Groups optional descriptive details for one movie stream as an immutable value, without the
 * @Serializable annotation that Movie has.
 */
package com.valtavia.core.catalog

/**
 * Every field except streamId has a default of null, or an empty list for backdropUrls, so details
 * can be built from partial data.
 */
data class MovieDetails(
    val streamId: Long,
    val plot: String? = null,
    val genre: String? = null,
    val cast: String? = null,
    val director: String? = null,
    val releaseDate: String? = null,
    val durationSeconds: Int? = null,
    val rating: Double? = null,
    val backdropUrls: List<String> = emptyList(),
    val trailerYoutubeId: String? = null,
)
