/*
 * Reads a JSON array or a single primitive as a list of trimmed, non-empty strings, and writes
 * back a plain string array.
 */
package com.valtavia.core.xtream

import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonArray

/** Lista de strings tolerante: aceita tanto `["1","2"]` quanto um único valor em vez de array. */
object LenientStringList : KSerializer<List<String>> {
    override val descriptor: SerialDescriptor = ListSerializer(String.serializer()).descriptor
    override fun deserialize(decoder: Decoder): List<String> =
        when (val el = element(decoder)) {
            is JsonArray -> el.mapNotNull { primitiveContent(it)?.trim()?.takeIf { s -> s.isNotEmpty() } }
            else -> listOfNotNull(primitiveContent(el)?.trim()?.takeIf { it.isNotEmpty() })
        }
    override fun serialize(encoder: Encoder, value: List<String>) =
        ListSerializer(String.serializer()).serialize(encoder, value)
}
