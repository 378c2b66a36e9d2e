/*
 * Reads a JSON primitive as a Long or null, whether it arrives as a number or as text, and
 * serializes it back as a string.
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

/** `Long` tolerante (`null` em blank/inválido; trunca `Double` textual). */
object LenientLong : KSerializer<Long?> {
    @OptIn(ExperimentalSerializationApi::class)
    override val descriptor: SerialDescriptor =
        PrimitiveSerialDescriptor("LenientLong", PrimitiveKind.LONG).nullable
    override fun deserialize(decoder: Decoder): Long? {
        // Only JSON null or a non-primitive returns null here; blank text continues and then fails
        // both parses below.
        val raw = primitiveContent(element(decoder))?.trim() ?: return null
        // The text "7.9" fails toLongOrNull and truncates to 7 through Double.
        return raw.toLongOrNull() ?: raw.toDoubleOrNull()?.toLong()
    }
    override fun serialize(encoder: Encoder, value: Long?) =
        encodeNullableString(encoder, value?.toString())
}
