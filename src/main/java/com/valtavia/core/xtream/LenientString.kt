/*
 * Reads a JSON primitive as trimmed text, whether it arrived as a string, number or boolean, and
 * writes it back as a string or JSON null.
 */
package com.valtavia.core.xtream

import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.nullable
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

/** `String` tolerante (`null` em JSON nulo; vazio → null). */
object LenientString : KSerializer<String?> {
    @OptIn(ExperimentalSerializationApi::class)
    override val descriptor: SerialDescriptor =
        PrimitiveSerialDescriptor("LenientString", PrimitiveKind.STRING).nullable
    /**
     * Whitespace-only text trims to empty and becomes null, as do JSON null, objects and arrays.
     */
    override fun deserialize(decoder: Decoder): String? =
        primitiveContent(element(decoder))?.trim()?.takeIf { it.isNotEmpty() }
    override fun serialize(encoder: Encoder, value: String?) =
        encodeNullableString(encoder, value)
}
