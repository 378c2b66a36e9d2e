/*
 * Turns a partner access code into an AccessCodeResult. The raw code is normalised and checked
 * locally, then fetched from the API on the IO dispatcher with bounded timeouts. The HTTP status
 * picks the result, and only a 200 body is parsed into PartnerInfo. Network errors and unusable
 * bodies both become Unavailable.
 */
package com.valtavia.core.partner

import com.valtavia.core.xtream.ServerAddress
import com.valtavia.core.xtream.ServerAddressResult
import com.valtavia.core.xtream.XtreamClient
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.SerializationException
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import okhttp3.HttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Resolves a partner access code (`GET {api}/v1/codes/{code}`).
 */
class AccessCodeClient(
    private val apiBase: HttpUrl,
    http: OkHttpClient = XtreamClient.defaultHttpClient(),
) {
    // Bound every call so a slow or hung server can't stall a resolve.
    private val http: OkHttpClient = http.newBuilder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .callTimeout(20, TimeUnit.SECONDS)
        .build()
    /**
     * Ignores unknown keys so that extra response fields don't break decoding.
     */
    private val json = Json { ignoreUnknownKeys = true }

    suspend fun resolve(rawCode: String): AccessCodeResult = withContext(Dispatchers.IO) {
        val code = AccessCode.normalize(rawCode)
        // This fails before any network call; for example, "ab-1" normalises to "AB1", which has 3
        // characters and fails the 4–16 rule.
        if (!AccessCode.isValid(code)) return@withContext AccessCodeResult.InvalidFormat

        val url = apiBase.newBuilder()
            .addPathSegments("v1/codes")
            .addPathSegment(code)
            .build()
        val req = Request.Builder()
            .url(url)
            .header("User-Agent", "ValtaVia/1.0")
            .header("Accept", "application/json")
            .build()

        try {
            // The use block closes the response on every branch.
            http.newCall(req).execute().use { resp ->
                when (resp.code) {
                    200 -> parse(resp.body.string())
                    404 -> AccessCodeResult.NotFound
                    410 -> AccessCodeResult.Inactive
                    429 -> AccessCodeResult.TooManyAttempts
                    else -> AccessCodeResult.Unavailable
                }
            }
        } catch (_: IOException) {
            AccessCodeResult.Unavailable
        }
    }

    private fun parse(body: String): AccessCodeResult = try {
        val dto = json.decodeFromString(PartnerDto.serializer(), body)
        // Drops server strings that don't parse and removes duplicate base URLs.
        val servers = dto.servers
            .mapNotNull { (ServerAddress.parse(it) as? ServerAddressResult.Valid)?.baseUrl }
            .distinct()
        // Found requires a non-blank code and at least one usable server.
        if (servers.isEmpty() || dto.code.isBlank()) {
            AccessCodeResult.Unavailable
        } else {
            // A blank name falls back to the code.
            AccessCodeResult.Found(
                PartnerInfo(dto.code, dto.name.ifBlank { dto.code }, servers),
            )
        }
    } catch (_: SerializationException) {
        AccessCodeResult.Unavailable
    } catch (_: IllegalArgumentException) {
        AccessCodeResult.Unavailable
    }

    /**
     * The defaults let missing fields decode as empty, which the checks in parse then reject.
     */
    @Serializable
    private data class PartnerDto(
        val code: String = "",
        val name: String = "",
        val servers: List<String> = emptyList(),
    )
}
