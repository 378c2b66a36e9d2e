package com.valtavia.core.catalog

import kotlinx.serialization.Serializable

/**
 * Catálogo de uma lista: seções ao vivo, filmes e séries, com o instante da busca.
 */
@Serializable
data class Catalog(
    val live: CatalogSection<LiveChannel>,
    val movies: CatalogSection<Movie>,
    val series: CatalogSection<Series>,
    val fetchedAtMillis: Long,
)
