package com.valtavia.core.catalog

import kotlinx.serialization.Serializable

/** A season and its episodes. */
@Serializable
data class Season(
    val number: Int,
    val name: String? = null,
    val episodes: List<Episode>,
)
