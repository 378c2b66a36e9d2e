/*
 * Turns a get_vod_info response body into an ApiResult of MovieDetails. parseRoot supplies either
 * a root element or a failure, and a failure becomes an Error. An empty array root, or a missing
 * info object, yields details carrying only the stream id. Any other non-object root is an error.
 * Inside info, several fields fall back to alternative keys.
 */
package com.valtavia.core.xtream

import com.valtavia.core.catalog.MovieDetails
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

object VodInfoParser {

    /**
     * Quando `info` não é um objeto (por exemplo `"info": []`), devolve só o [streamId], sem
     * os campos opcionais.
     */
    fun parse(streamId: Long, body: String): ApiResult<MovieDetails> {
        val (root, failure) = parseRoot(body, action = "get_vod_info")
        if (failure != null) return ApiResult.Error(failure)
        if (root is JsonArray && root.isEmpty()) return ApiResult.Ok(MovieDetails(streamId))
        if (root !is JsonObject) {
            return ApiResult.Error(AuthResult.InvalidResponse("get_vod_info: resposta inesperada"))
        }
        val info = root["info"] as? JsonObject ?: return ApiResult.Ok(MovieDetails(streamId))

        // backdrop_path may be an array or a single string; non-primitive entries and values that
        // asHttpUrlOrNull rejects are dropped.
        val backdrops = when (val raw = info["backdrop_path"]) {
            is JsonArray -> raw.mapNotNull { (it as? JsonPrimitive)?.content.asHttpUrlOrNull() }
            is JsonPrimitive -> listOfNotNull(raw.content.asHttpUrlOrNull())
            else -> emptyList()
        }

        // Rating accepts a comma decimal separator and is kept only if positive, capped at 10:
        // "8,5" gives 8.5, "12" gives 10.0, and "0" gives null.
        return ApiResult.Ok(
            MovieDetails(
                streamId = streamId,
                plot = info.str("plot") ?: info.str("description"),
                genre = info.str("genre"),
                cast = info.str("cast") ?: info.str("actors"),
                director = info.str("director"),
                releaseDate = info.str("releasedate") ?: info.str("release_date"),
                durationSeconds = info.long("duration_secs")?.toInt()?.takeIf { it > 0 }
                    // Sem duration_secs positivo, tenta o campo textual "duration".
                    ?: info.str("duration")?.let(SeriesInfoParser::parseDuration),
                rating = info.str("rating")?.replace(',', '.')?.toDoubleOrNull()
                    ?.takeIf { it > 0 }?.coerceAtMost(10.0),
                backdropUrls = backdrops,
                trailerYoutubeId = info.str("youtube_trailer"),
            ),
        )
    }
}
