/*
 * Decodes one series entry from JSON into a serializable record whose fields all default to null
 * or an empty list, so absent keys still decode; each field goes through the Lenient serializer
 * named on it. toModel then turns the record into a catalog Series, picking between paired fields
 * and dropping values it cannot use.
 */
package com.valtavia.core.xtream

import com.valtavia.core.catalog.Series
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * releaseDate has no SerialName, so it reads the key releaseDate, while releaseDateAlt reads
 * release_date; keeping both lets either key supply the date.
 */
@Serializable
data class SeriesDto(
    @Serializable(LenientString::class) val name: String? = null,
    @SerialName("series_id") @Serializable(LenientLong::class) val seriesId: Long? = null,
    @Serializable(LenientString::class) val cover: String? = null,
    @Serializable(LenientString::class) val plot: String? = null,
    @Serializable(LenientString::class) val cast: String? = null,
    @Serializable(LenientString::class) val director: String? = null,
    @Serializable(LenientString::class) val genre: String? = null,
    @Serializable(LenientString::class) val releaseDate: String? = null,
    @SerialName("release_date") @Serializable(LenientString::class) val releaseDateAlt: String? = null,
    @SerialName("last_modified") @Serializable(LenientLong::class) val lastModified: Long? = null,
    @Serializable(LenientDouble::class) val rating: Double? = null,
    @SerialName("rating_5based") @Serializable(LenientDouble::class) val rating5: Double? = null,
    @SerialName("backdrop_path") @Serializable(LenientStringList::class) val backdrops: List<String> = emptyList(),
    @SerialName("youtube_trailer") @Serializable(LenientString::class) val trailer: String? = null,
    @SerialName("category_id") @Serializable(LenientString::class) val categoryId: String? = null,
    @SerialName("category_ids") @Serializable(LenientStringList::class) val categoryIds: List<String> = emptyList(),
) {
    /** Maps to the catalog model; null when the id or the name is missing. */
    fun toModel(): Series? {
        val id = seriesId ?: return null
        // The title is needed beyond the name field, as the fallback source for the year below.
        val title = name ?: return null
        // The releaseDate key wins when both are present; for example, releaseDate "2019-05-01"
        // with release_date "2020" gives "2019-05-01".
        val rel = releaseDate ?: releaseDateAlt
        // The year comes from the release date first and from the title when there is no date or
        // yearFromDate returns null, so a missing date and an unusable one fall back the same way.
        val year = rel?.let { yearFromDate(it) ?: yearFromTitle(title) } ?: yearFromTitle(title)
        // A non-empty category_ids list replaces category_id, which is used only when the list is
        // empty. A last_modified of zero or less becomes null.
        return Series(
            seriesId = id,
            name = title,
            coverUrl = cover.asHttpUrlOrNull(),
            plot = plot,
            genre = genre,
            cast = cast,
            director = director,
            releaseDate = rel,
            year = year,
            rating = normalizeRating(rating, rating5),
            backdropUrls = backdrops.mapNotNull { it.asHttpUrlOrNull() },
            trailerYoutubeId = trailer,
            categoryIds = categoryIds.ifEmpty { listOfNotNull(categoryId) },
            lastModifiedEpochSeconds = lastModified?.takeIf { it > 0 },
        )
    }
}
