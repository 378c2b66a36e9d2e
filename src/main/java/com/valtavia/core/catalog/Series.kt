package com.valtavia.core.catalog

import kotlinx.serialization.Serializable

/**
 * A TV series entry.
 */
@Serializable
data class Series(
    val seriesId: Long,
    val name: String,
    val coverUrl: String? = null,
    val plot: String? = null,
    val genre: String? = null,
    private val cast: String? = null,
    private val director: String? = null,
    private val releaseDate: String? = null,
    val year: Int? = null,
    val rating: Double? = null,
    val backdropUrls: List<String> = emptyList(),
    val trailerYoutubeId: String? = null,
    val categoryIds: List<String> = emptyList(),
    val lastModifiedEpochSeconds: Long? = null,
)
