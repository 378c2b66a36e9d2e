/*
 * Holds one catalog movie as an immutable value that kotlinx.serialization can encode and decode,
 * where only streamId and name are required.
 */
package com.valtavia.core.catalog

import kotlinx.serialization.Serializable

/**
 * When decoding, any field that has a default and is missing from the input becomes null, or an
 * empty list for categoryIds.
 */
@Serializable
data class Movie(
    val streamId: Long,
    val name: String,
    val posterUrl: String? = null,
    val rating: Double? = null,
    val year: Int? = null,
    val categoryIds: List<String> = emptyList(),
    val addedAtEpochSeconds: Long? = null,
    val containerExtension: String? = null,
)
