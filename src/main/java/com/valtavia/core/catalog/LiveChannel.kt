/*
 * Holds one live channel's catalog entry as an immutable record; only streamId and name are
 * required.
 */
package com.valtavia.core.catalog

import kotlinx.serialization.Serializable

/**
 * With kotlinx.serialization, absent optional fields decode to their defaults: null, an empty list
 * or false.
 */
@Serializable
data class LiveChannel(
    val streamId: Long,
    val name: String,
    val number: Int? = null,
    val iconUrl: String? = null,
    val epgChannelId: String? = null,
    val categoryIds: List<String> = emptyList(),
    val addedAtEpochSeconds: Long? = null,
    val hasArchive: Boolean = false,
    val archiveDays: Int? = null,
)
