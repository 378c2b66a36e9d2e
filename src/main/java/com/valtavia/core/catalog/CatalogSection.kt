package com.valtavia.core.catalog

import kotlinx.serialization.Serializable

/** A section's categories plus its items and a count of skipped items. */
@Serializable
data class CatalogSection<T>(
    val categories: List<Category>,
    val items: List<T>,
    private val skippedItems: Int = 0
) {
    /**
     * How many items reference each category id. Only non-zero counts appear, so a category absent
     * from the map is empty. [categoryIdsOf] extracts an item's category refs.
     */
    fun countsByCategory(categoryIdsOf: (T) -> List<String>): Map<String, Int> {
        val counts = HashMap<String, Int>()
        // An id repeated within one item counts once per occurrence. With no items the map is
        // empty.
        for (item in items) categoryIdsOf(item).forEach { id -> counts[id] = (counts[id] ?: 0) + 1 }
        return counts
    }
}
