package com.valtavia.core.partner

/** One change to a site: added or updated, or deleted, at a given version. */
sealed interface SiteChange {
    /**
     * Shared by both variants, so id and version can be read without matching on the kind of
     * change.
     */
    val id: String
    val version: Int

    data class Upsert(
        override val id: String,
        override val version: Int,
        val name: String,
        val kind: String,
        val server: String?,
        val code: String?,
        val username: String,
        val password: String?,
    ) : SiteChange

    data class Delete(override val id: String, override val version: Int) : SiteChange
}
