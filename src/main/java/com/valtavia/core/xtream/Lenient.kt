package com.valtavia.core.xtream

import kotlinx.serialization.SerializationException
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive

// --- Helpers internos -------------------------------------------------------

/**
 * Conteúdo de primitivo JSON, com `null` JSON → null.
 */
internal fun primitiveContent(element: JsonElement): String? =
    when (element) {
        is JsonNull -> null
        is JsonPrimitive -> element.content
        else -> null
    }

/** Extrai o [JsonElement] do decoder ou falha com mensagem clara (a leitura tolerante exige JSON). */
internal fun element(decoder: Decoder): JsonElement =
    (decoder as? JsonDecoder)?.decodeJsonElement()
        ?: throw SerializationException("Leitura tolerante exige JSON")

/** Codifica `null` ou a string fornecida (usado pelos serializadores tolerantes). */
internal fun encodeNullableString(encoder: Encoder, value: String?) =
    if (value == null) encoder.encodeNull() else encoder.encodeString(value)
