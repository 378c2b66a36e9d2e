package com.valtavia.core.catalog

import java.io.InputStream
import java.io.OutputStream
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.decodeFromStream
import kotlinx.serialization.json.encodeToStream

/** Versioned encoding for a cached [Catalog], tagged with the list key it was written for. */
internal object CatalogCodec {

    private val json = Json {
        ignoreUnknownKeys = true
        encodeDefaults = false
        explicitNulls = false
    }

    fun write(listKey: String, catalog: Catalog, out: OutputStream) {
        json.encodeToStream(
            CachedCatalog.serializer(),
            CachedCatalog(formatVersion = FORMAT_VERSION, listKey = listKey, catalog = catalog),
            out
        )
    }

    /**
     * The cached catalog if [input] holds one readable by this version, written for [expectedListKey];
     * null for stale, foreign or undecodable data.
     */
    fun read(expectedListKey: String, input: InputStream): Catalog? = try {
        json.decodeFromStream(CachedCatalog.serializer(), input).let {
            // Both the format version and the list key must match, so a cache written for another
            // list or format reads as absent.
            if (it.formatVersion == FORMAT_VERSION && it.listKey == expectedListKey) it.catalog else null
        }
    } catch (e: SerializationException) {
        // Malformed or truncated data is a cache miss, not an error.
        null
    } catch (e: IllegalArgumentException) {
        null
    }

    /**
     * Caches carrying any other version read as null.
     */
    private const val FORMAT_VERSION = 1
}
