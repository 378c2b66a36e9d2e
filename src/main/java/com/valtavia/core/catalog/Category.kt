/*
 * Serializable category record; CatalogSection counts items against its id.
 */
package com.valtavia.core.catalog

import kotlinx.serialization.Serializable

/**
 * The private parentId defaults to null when the input omits it.
 */
@Serializable
data class Category(val id: String, val name: String, private val parentId: String? = null)
