package com.valtavia.core.xtream

import com.valtavia.core.catalog.Episode
import com.valtavia.core.catalog.Season
import com.valtavia.core.catalog.SeriesDetails
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Parser de la respuesta de `get_series_info` de Xtream.
 *
 * Dos sharp edges del provider las maneja acá:
 *   1. `episodes` viene como OBJETO cuyas claves son números de temporada como STRING
 *      (`"1": [...]`). Se parsea a árbol ([kotlinx.serialization.json.JsonElement]) y se lee
 *      con cuidado.
 *   2. Para una serie sin episodios devuelve un `[]` VACÍO (array), no el objeto. El parse
 *      tolera la raíz-array vacía → [SeriesDetails] vacío. Una raíz-array NO vacía sí es error.
 *
 * Cada episodio es un átomo: si le falta el campo que lo identifica se saltea (no tira el dump).
 * Función pura sobre el texto de la respuesta: sin red ni Android.
 */
object SeriesInfoParser {

    /**
     * Lenient mode lets slightly malformed provider bodies still parse into a tree.
     */
    private val json = Json { ignoreUnknownKeys = true; isLenient = true }

    fun parse(seriesId: Long, body: String): ApiResult<SeriesDetails> {
        val root = try {
            json.parseToJsonElement(body)
        } catch (e: SerializationException) {
            return ApiResult.Error(AuthResult.InvalidResponse("get_series_info: JSON inválido"))
        } catch (e: IllegalArgumentException) {
            return ApiResult.Error(AuthResult.InvalidResponse("get_series_info: JSON inválido"))
        }

        // Quirk 2: serie sin episodios → `[]` literal. Es datos NORMALES, no un error.
        if (root is JsonArray && root.isEmpty()) {
            return ApiResult.Ok(SeriesDetails(seriesId, emptyList()))
        }
        if (root !is JsonObject) {
            return ApiResult.Error(AuthResult.InvalidResponse("get_series_info: resposta inesperada"))
        }

        // Nombres ORIGINALES de temporada desde `seasons[]` (puede faltar): season_number→name.
        val seasonNames: Map<Int, String?> = (root["seasons"] as? JsonArray)
            .orEmpty()
            .mapNotNull { el ->
                val obj = el as? JsonObject ?: return@mapNotNull null
                val n = int(obj, "season_number") ?: return@mapNotNull null
                n to string(obj, "name")
            }
            .toMap()

        // Quirk 1: `episodes` OBJETO clave-temporada-string, o (defensivo) un ARRAY de arrays sin
        // clave, donde la temporada sale de cada episodio. Los transformamos a (temporada?, [episodios]).
        val groups: List<Pair<Int?, JsonArray>> = when (val eps = root["episodes"]) {
            is JsonObject -> eps.entries.mapNotNull { (key, value) ->
                val arr = value as? JsonArray ?: return@mapNotNull null
                // A non-numeric key gives a null group season, so toEpisode falls back to the
                // episode's own season or to 1. " 2 " still reads as 2.
                key.trim().toIntOrNull() to arr
            }
            is JsonArray -> eps.mapNotNull { it as? JsonArray }.map { null to it }
            else -> emptyList()
        }

        val episodes = groups.flatMap { (groupSeason, arr) ->
            arr.mapNotNull { el ->
                val obj = el as? JsonObject ?: return@mapNotNull null
                toEpisode(obj, groupSeason)
            }
        }

        // Agrupar por temporada → Season. El NOMBRE viene de `seasons[]`, y SOLO se conserva si es
        // ORIGINAL (p.ej. "Special Episodes"); el genérico del provider ("Temporada 1",
        // "Season 6") NO se muestra. Episodios ordenados por número y sin ids repetidos.
        val seasons = episodes.groupBy { it.season }.toSortedMap().map { (n, eps) ->
            val raw = seasonNames[n]
            // A season with no seasons[] entry, or with a blank name, ends up unnamed.
            val original = raw?.takeIf { it.isNotBlank() && !isGenericSeasonName(it, n) }
            // Sorting by number, then id, before distinctBy means that for repeated ids the copy
            // with the lowest episode number is kept. Episodes without episode_num count as 0 and
            // sort first.
            Season(n, original, eps.sortedWith(compareBy({ it.number }, { it.id })).distinctBy { it.id })
        }
        // toSortedMap leaves the seasons in ascending number order.
        return ApiResult.Ok(SeriesDetails(seriesId, seasons))
    }

    /** Un episodio. `season` = `episodes[i].season` o la del agrupador (quirk 1); si no, 1. */
    private fun toEpisode(obj: JsonObject, groupSeason: Int?): Episode? {
        val id = string(obj, "id") ?: return null
        val info = obj["info"] as? JsonObject
        // The episode's own season field wins over the group key.
        val season = int(obj, "season") ?: groupSeason ?: 1
        val number = int(obj, "episode_num") ?: 0
        val ext = string(obj, "container_extension")?.lowercase()

        return Episode(
            id = id,
            season = season,
            number = number,
            title = string(obj, "title").orEmpty(),
            containerExtension = ext,
            // `duration_secs` (int > 0) si viene; si no, parsear el string "HH:MM:SS" de `info.duration`.
            durationSeconds = (info?.let { int(it, "duration_secs") } ?: 0).takeIf { it > 0 }
                ?: info?.let { string(it, "duration") }?.let(::parseDuration),
            plot = info?.let { string(it, "plot") },
            // Poster del episodio: campo de una respuesta externa, sólo se acepta como URL HTTP.
            imageUrl = info?.let { string(it, "movie_image") }.asHttpUrlOrNull(),
            rating = (info?.let { string(it, "rating") })?.replace(',', '.')?.toDoubleOrNull()
                ?.takeIf { it > 0 }?.coerceAtMost(10.0),
        )
    }

    /** "MM:SS" o "HH:MM:SS" → segundos; null si no es numérico o no es positivo. */
    internal fun parseDuration(raw: String): Int? {
        // A single non-numeric part makes the whole function return null. "1:02:03" gives 3723,
        // and "90" (one part) gives null.
        val parts = raw.trim().split(':').map { it.toIntOrNull() ?: return null }
        val total = when (parts.size) {
            2 -> parts[0] * 60 + parts[1]
            3 -> parts[0] * 3600 + parts[1] * 60 + parts[2]
            else -> null
        }
        // "00:00" adds up to 0, so it yields null rather than a zero duration.
        return total?.takeIf { it > 0 }
    }

    /** Genérico provider-generado (en cualquier idioma) con el NÚMERO correcto → se descarta. */
    internal fun isGenericSeasonName(name: String, number: Int): Boolean {
        val m = genericSeasonName.matchEntire(name.trim()) ?: return false
        // Only a generic name carrying this season's own number is dropped: "Season 06" for season
        // 6 goes, but "Season 2" filed under season 3 is kept as an original name.
        return m.groupValues[2].toIntOrNull() == number
    }

    private val genericSeasonName = Regex(
        """^(temporada|season|saison|stagione|staffel|t|s)\s*0*(\d+)$""",
        RegexOption.IGNORE_CASE,
    )

    private fun string(obj: JsonObject, key: String): String? {
        val p = obj[key] as? JsonPrimitive ?: return null
        if (p is JsonNull) return null
        // Blank values become null, so an empty id skips the episode.
        return p.content.trim().ifEmpty { null }
    }
    /**
     * Values arrive as JSON strings or numbers alike. "3.7" falls back to the double path and
     * truncates to 3.
     */
    private fun int(obj: JsonObject, key: String) =
        string(obj, key)?.let { it.toIntOrNull() ?: it.toDoubleOrNull()?.toInt() }
}
