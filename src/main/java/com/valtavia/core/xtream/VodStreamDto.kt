package com.valtavia.core.xtream

import com.valtavia.core.catalog.Movie
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Raw `get_vod_streams` row. Every field is optional and decoded leniently: some panels send the
 * numeric fields as strings or omit them outright. Mapped to [Movie] by [toModel], which drops rows
 * without an id or a name. */
@Serializable
internal data class VodStreamDto(
    @Serializable(LenientString::class) val name: String? = null,
    @SerialName("stream_id") @Serializable(LenientLong::class) val streamId: Long? = null,
    @SerialName("stream_icon") @Serializable(LenientString::class) val icon: String? = null,
    @Serializable(LenientDouble::class) val rating: Double? = null,
    @SerialName("rating_5based") @Serializable(LenientDouble::class) val rating5: Double? = null,
    @Serializable(LenientString::class) val year: String? = null,
    // Time the panel added the title; null/0 = unknown.
    @Serializable(LenientLong::class) val added: Long? = null,
    // Single-id form of the category; toModel() falls back to it when categoryIds is empty.
    @SerialName("category_id") @Serializable(LenientString::class) val categoryId: String? = null,
    @SerialName("category_ids") @Serializable(LenientStringList::class) val categoryIds: List<String> = emptyList(),
    // Some panels send an explicit "container_extension": null; LenientString maps that to null.
    @SerialName("container_extension") @Serializable(LenientString::class) val container: String? = null,
) {
    /**
     * Returns null instead of throwing, so one malformed row costs only that title, not the whole
     * listing.
     */
    fun toModel(): Movie? {
        // Only an absent stream_id drops the row; a zero or negative id still produces a Movie.
        val id = streamId ?: return null
        // An empty name passes this check; only an absent or null name drops the row.
        val title = name ?: return null
        // Both rating fields go to normalizeRating together, and the container is lowercased so
        // "MKV" and "mkv" map to one value.
        return Movie(
            streamId = id,
            name = title,
            posterUrl = icon.asHttpUrlOrNull(),
            rating = normalizeRating(rating, rating5),
            // Panel year when present; otherwise derived from the title.
            year = parseYear(year) ?: yearFromTitle(title),
            categoryIds = categoryIds.ifEmpty { listOfNotNull(categoryId) },
            // 0/negative stamps read as unknown.
            addedAtEpochSeconds = added?.takeIf { it > 0L },
            containerExtension = container?.lowercase(),
        )
    }
}
