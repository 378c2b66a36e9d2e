package com.valtavia.core.xtream

/**
 * Resultado de uma leitura tolerante: [items] é a lista de elementos que decodificaram como
 * esperado; [skipped] é quantos foram descartados por não caberem no modelo.
 */
data class TolerantList<T>(val items: List<T>, val skipped: Int)
