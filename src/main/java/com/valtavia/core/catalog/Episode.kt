package com.valtavia.core.catalog

import kotlinx.serialization.Serializable

/** A single episode in a series season. */
@Serializable
data class Episode(
    val id: String,
    val season: Int,
    val number: Int,
    val title: String,
    val containerExtension: String? = null,
    val durationSeconds: Int? = null,
    private val plot: String? = null,
    val imageUrl: String? = null,
    private val rating: Double? = null,
)
