/*
 * Decodes one category row of an Xtream response and maps it to a catalog Category, discarding
 * rows that have no id.
 */
package com.valtavia.core.xtream

import com.valtavia.core.catalog.Category
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal data class CategoryDto(
    @SerialName("category_id") @Serializable(with = LenientString::class) val id: String? = null,
    @SerialName("category_name") @Serializable(with = LenientString::class) val name: String? = null,
    /** "0" or missing means top-level. */
    @SerialName("parent_id") @Serializable(with = LenientString::class) val parentId: String? = null,
) {
    fun toModel(): Category? {
        // A missing id makes the whole call return null, a missing name falls back to "Sem nome",
        // and a parentId of "0" becomes null so the category counts as top-level.
        return Category(
            id = id ?: return null,
            name = name ?: "Sem nome",
            parentId = parentId?.takeIf { it != "0" },
        )
    }
}
