/*
 * Serializable record that pairs a catalog with a list key and a format number.
 */
package com.valtavia.core.catalog

import kotlinx.serialization.Serializable

@Serializable
data class CachedCatalog(val formatVersion: Int, val listKey: String, val catalog: Catalog)
