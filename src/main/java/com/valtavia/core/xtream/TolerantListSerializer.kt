/*
 * Decodes a JSON array leniently by reading each element as a raw JsonElement and then decoding it
 * into the element type on its own. A malformed item is counted as skipped instead of failing the
 * whole list. Encoding writes only the kept items as an ordinary list.
 */
package com.valtavia.core.xtream

import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerializationException
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.CompositeDecoder
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.JsonElement

/**
 * Serializador tolerante a item malformado: decodifica elemento por elemento de um array JSON
 * e descarta silenciosamente (contando em [TolerantList]) qualquer item que falhe. Cada item é
 * decodificado com a mesma instância Json do decoder recebido.
 */
class TolerantListSerializer<T>(private val element: KSerializer<T>) :
    KSerializer<TolerantList<T>> {
    override val descriptor: SerialDescriptor = ListSerializer(element).descriptor

    override fun deserialize(decoder: Decoder): TolerantList<T> {
        // Only JSON is supported, because the buffered elements are decoded with the decoder's own
        // Json instance.
        val jsonDecoder = decoder as? JsonDecoder
            ?: throw SerializationException("Leitura tolerante exige JSON")
        val json = jsonDecoder.json
        val items = mutableListOf<T>()
        var skipped = 0
        val array = decoder.beginStructure(descriptor)
        while (true) {
            val index = array.decodeElementIndex(descriptor)
            if (index == CompositeDecoder.DECODE_DONE) break
            // Reading the raw element always consumes it from the input, so a bad item never
            // leaves the array reader out of position.
            val raw = array.decodeSerializableElement(descriptor, index, JsonElement.serializer())
            // Only serialization and argument errors are absorbed; any other exception still
            // aborts the whole decode.
            try {
                items += json.decodeFromJsonElement(element, raw)
            } catch (e: SerializationException) {
                skipped++
            } catch (e: IllegalArgumentException) {
                skipped++
            }
        }
        array.endStructure(descriptor)
        return TolerantList(items, skipped)
    }

    override fun serialize(encoder: Encoder, value: TolerantList<T>) {
        ListSerializer(element).serialize(encoder, value.items)
    }
}
