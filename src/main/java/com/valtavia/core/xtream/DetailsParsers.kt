/*
 * Turns a response body into a JSON tree and reads trimmed text and numbers from its objects;
 * EpgParser.parse calls parseRoot first, then reads fields with str and long.
 */
package com.valtavia.core.xtream

import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

private val json = Json { ignoreUnknownKeys = true; isLenient = true }

/** Parseia o corpo em [kotlinx.serialization.json.JsonElement] ou devolve [ApiResult.Error]-compatible [AuthResult.Failure]. */
internal fun parseRoot(body: String, action: String): Pair<JsonElement?, AuthResult.Failure?> = try {
    Pair(json.parseToJsonElement(body), null)
} catch (e: SerializationException) {
    Pair(null, AuthResult.InvalidResponse("$action: JSON inválido"))
} catch (e: IllegalArgumentException) {
    Pair(null, AuthResult.InvalidResponse("$action: JSON inválido"))
}

internal fun JsonObject.str(key: String): String? =
    (this[key] as? JsonPrimitive)?.takeUnless { it is JsonNull }?.content?.trim()
        ?.takeIf { it.isNotEmpty() }

/**
 * The text "12.9" fails toLongOrNull, so it goes through Double and truncates to 12.
 */
internal fun JsonObject.long(key: String): Long? =
    str(key)?.let { it.toLongOrNull() ?: it.toDoubleOrNull()?.toLong() }
