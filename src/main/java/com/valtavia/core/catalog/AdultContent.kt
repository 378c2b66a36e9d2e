package com.valtavia.core.catalog

import java.text.Normalizer

/**
 * Partição "adulto" do catálogo, decidida pelo NOME da categoria.
 *
 * A heurística casa termos por TOKEN de palavra inteira (não substring cega: "adulto" casa em
 * "EU XXX ADULTO" mas "XXX" isolado não casa em "macaxxxxx"), com padrões "+18", "18+", "[18]"
 * para o corte "18", e "hot tv/club/channels" para os canais hot.
 */
object AdultContent {

    // Termos por palavra inteira, já normalizados (minúsculas, sem acento) — casam token a token.
    private val words = setOf(
        "adulto", "adultos", "adult", "adults", "xxx", "porn", "porno",
        "pornografia", "erotico", "eroticos", "erotica", "eroticas", "sexy",
        "hentai", "playboy", "brasileirinhas",
    )

    // Padrões no nome normalizado: o corte "18" (entre não-dígitos, p/ não pegar números maiores)
    // e "HOT TV"/"HOT CLUB"/"HOT CHANNEL(S)".
    private val patterns = listOf(
        Regex("(^|[^0-9])\\+\\s?18($|[^0-9])"),
        Regex("(^|[^0-9])18\\s?\\+"),
        Regex("\\[\\s?18\\s?]"),
        Regex("\\bhot\\s?(tv|club|channel|channels)\\b"),
    )

    /** True se o nome de uma categoria indica conteúdo adulto. */
    fun isAdultCategory(name: String): Boolean {
        // Decomposing first splits accents into separate marks that are then stripped, so
        // "Erótico" becomes "erotico" and matches the unaccented word set.
        val n = Normalizer.normalize(name, Normalizer.Form.NFD)
            .replace(Regex("\\p{M}+"), "")
            .lowercase()
        // Splitting on runs of non-alphanumerics yields whole tokens, so "EU XXX ADULTO" gives
        // "xxx" and "adulto", while "macaxxxxx" stays one unmatched token.
        if (n.split(Regex("[^a-z0-9]+")).any { it in words }) return true
        // Runs on the normalized text, so "+18" matches but "+180" does not.
        return patterns.any { it.containsMatchIn(n) }
    }

    /**
     * Ids das categorias do catálogo cujo NOME casa a heurística.
     */
    fun adultCategoryIds(catalog: Catalog): Set<String> =
        (catalog.live.categories + catalog.movies.categories + catalog.series.categories)
            .filter { isAdultCategory(it.name) }
            .map { it.id }
            .toSet()
}
