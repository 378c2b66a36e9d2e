package com.valtavia.core.xtream

import com.valtavia.core.catalog.EpgEntry
import java.util.Base64
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/** Converte a resposta de `get_short_epg` em [EpgEntry]. Campos vêm em Base64; timestamps são segundos epoch. */
object EpgParser {

    fun parse(body: String): ApiResult<List<EpgEntry>> {
        val (root, failure) = parseRoot(body, "get_short_epg")
        if (failure != null) return ApiResult.Error(failure)
        // Accepts either an object holding epg_listings or a bare array; a missing key gives an
        // empty list, not an error.
        val listings = when (root) {
            is JsonObject -> root["epg_listings"] as? JsonArray ?: JsonArray(emptyList())
            is JsonArray -> root
            else -> return ApiResult.Error(AuthResult.InvalidResponse("get_short_epg: resposta inesperada"))
        }
        val entries = listings.mapNotNull { el ->
            val o = el as? JsonObject ?: return@mapNotNull null
            val start = o.long("start_timestamp") ?: return@mapNotNull null
            // stop_timestamp wins over end_timestamp; entries without a positive duration are
            // dropped.
            val end = o.long("stop_timestamp") ?: o.long("end_timestamp") ?: return@mapNotNull null
            if (end <= start) return@mapNotNull null
            // Entries without a usable title are skipped; the description may stay null.
            val title = decodeBase64OrRaw(o.str("title")) ?: return@mapNotNull null
            EpgEntry(title, decodeBase64OrRaw(o.str("description")), start, end)
        }.sortedBy { it.startEpochSeconds }
        return ApiResult.Ok(entries)
    }

    /**
     * Decodifica Base64 (com/sem padding). Se não parecer Base64 válido
     * de texto, devolve o valor bruto — providers às vezes já mandam texto plano. Nunca lança.
     */
    internal fun decodeBase64OrRaw(value: String?): String? {
        if (value == null || value.isBlank()) return null
        // Padding is optional for this decoder; malformed input throws and becomes null here.
        val decoded = runCatching {
            String(Base64.getDecoder().decode(value.trim()), Charsets.UTF_8)
        }.getOrNull()
        // Considera o decode válido só se o resultado for texto plausível (sem caracteres de controle além de \n, \r, \t).
        val looksText = decoded != null && decoded.isNotBlank() &&
            decoded.all { it != '\uFFFD' && (!it.isISOControl() || it == '\n' || it == '\r' || it == '\t') }
        // Keeps the raw text when decoding fails or yields replacement or control characters;
        // blank results become null.
        return (if (looksText) decoded else value).trim().takeIf { it.isNotEmpty() }
    }
}
