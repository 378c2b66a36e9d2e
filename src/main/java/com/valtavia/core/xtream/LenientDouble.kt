/*
 * Reads a JSON primitive as a finite Double or null, accepting quoted text, surrounding spaces and
 * a decimal comma, and serializes the value back as a JSON string.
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
import kotlin.math.abs

/** `Double` tolerante (`null` em blank/NaN/∞/inválido). */
object LenientDouble : KSerializer<Double?> {
    @OptIn(ExperimentalSerializationApi::class)
    override val descriptor: SerialDescriptor =
        PrimitiveSerialDescriptor("LenientDouble", PrimitiveKind.DOUBLE).nullable
    override fun deserialize(decoder: Decoder): Double? {
        // A comma becomes a dot, so " 3,5 " reads as 3.5; objects, arrays, JSON null or unparsable
        // text give null.
        val value = primitiveContent(element(decoder))?.trim()?.replace(',', '.')
            ?.toDoubleOrNull() ?: return null
        // NaN fails every comparison and infinities exceed MAX_VALUE, so both give null.
        return if (abs(value) <= Double.MAX_VALUE) value else null // rejeita NaN/∞
    }
    override fun serialize(encoder: Encoder, value: Double?) =
        encodeNullableString(encoder, value?.toString())
}
