package com.valtavia.core.xtream

/** Logical sections of the catalog. */
enum class CatalogPart { Live, Movies, Series }
