package com.valtavia.core.catalog

import kotlinx.serialization.Serializable

/** A series with its seasons, used to find the next episode. */
@Serializable
data class SeriesDetails(
    private val seriesId: Long,
    val seasons: List<Season>,
) {
    /**
     * Recomputed on every access, in listed season order.
     */
    val allEpisodes: List<Episode> get() = seasons.flatMap { it.episodes }

    /** The episode that follows [episodeId] in series order, or null if it is the last one or not found. */
    fun episodeAfter(episodeId: String): Episode? {
        val flat = allEpisodes
        val index = flat.indexOfFirst { it.id == episodeId }
        // A missing id gives index -1, which would otherwise return the first episode.
        return flat.getOrNull(index + 1).takeIf { index >= 0 }
    }
}
