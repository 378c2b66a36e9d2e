/*
 * Links a device to the partner HTTP API: it registers the device, fetches site changes,
 * acknowledges them and queries access rights. Each suspend call moves to the IO dispatcher and
 * builds a URL under apiBase, either v1/devices or v1/devices/{mac}/{action}. It starts the
 * request from the shared headers in base, runs a blocking OkHttp call and maps the HTTP status to
 * a result type. Network and parse failures come back as Failed, QueryFailed, false or null
 * instead of being thrown. The acknowledge and access overloads differ in argument order and in
 * which status codes they accept.
 */
package com.valtavia.core.partner

import com.valtavia.core.xtream.XtreamClient
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.SerializationException
import kotlinx.serialization.Serializable
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import okhttp3.HttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Cliente del enlace con el servidor de la API del partner. El dispositivo se identifica con el
 * MAC + su llave, enviada en la cabecera `X-Device-Key`.
 */
class DeviceLinkClient(
    private val apiBase: HttpUrl,
    http: OkHttpClient = XtreamClient.defaultHttpClient(),
) {
    /**
     * Derived from the given client with newBuilder, so it shares that client's connection pool.
     * It caps connect at 10 s, each read at 15 s and the whole call at 20 s.
     */
    private val http = http.newBuilder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .callTimeout(20, TimeUnit.SECONDS)
        .build()

    /**
     * ignoreUnknownKeys lets the server add fields without breaking decoding. explicitNulls =
     * false leaves null properties out of request JSON and reads absent nullable fields as null.
     */
    private val json = Json { ignoreUnknownKeys = true; explicitNulls = false }
    private val jsonType = "application/json; charset=utf-8".toMediaType()

    /**
     * Unlike the per-device calls, the key travels in the JSON body rather than the X-Device-Key
     * header. A null hardware value is omitted from that body.
     */
    suspend fun register(mac: String, key: String, hardware: String?): RegisterResult =
        withContext(Dispatchers.IO) {
            val body = json.encodeToString(DeviceDto(mac, key, hardware)).toRequestBody(jsonType)
            // addPathSegments splits on the slash, giving two segments under apiBase.
            val url = apiBase.newBuilder().addPathSegments("v1/devices").build()
            val request = base(url).post(body).build()
            try {
                // 200 and 201 both count as registered, and 409 means another device already holds
                // this MAC. Any other status or an IOException gives Failed.
                http.newCall(request).execute().use { resp ->
                    when (resp.code) {
                        201, 200 -> RegisterResult.Ok
                        409 -> RegisterResult.MacTaken
                        else -> RegisterResult.Failed
                    }
                }
            } catch (_: IOException) {
                RegisterResult.Failed
            }
        }

    /** Sitios a aplicar, o `null` si la consulta falla o la respuesta no se puede leer. */
    suspend fun changes(mac: String, key: String): List<SiteChange>? = withContext(Dispatchers.IO) {
        // For mac "AA01" this yields v1/devices/AA01/changes under apiBase. addPathSegment encodes
        // the MAC as one segment.
        val url = deviceUrl(mac, "changes")
        val request = base(url).header("X-Device-Key", key).get().build()
        try {
            http.newCall(request).execute().use { resp ->
                if (resp.code != 200) return@use null
                // Entries whose toChange returns null are dropped one by one, so a malformed entry
                // does not void the rest of the list.
                json.decodeFromString(ChangesDto.serializer(), resp.body.string())
                    .changes.mapNotNull { it.toChange() }
            }
        } catch (_: IOException) {
            null
        } catch (_: SerializationException) {
            null
        } catch (_: IllegalArgumentException) {
            null
        }
    }

    /**
     * Any 2xx status counts as success. An empty list is still posted, as {"items":[]}.
     */
    suspend fun acknowledge(mac: String, key: String, changes: List<SiteChange>): Boolean =
        withContext(Dispatchers.IO) {
            val payload = AckDto(changes.map { AckItem(it.id, it.version) })
            val bodyJson = json.encodeToString(payload)
            val url = deviceUrl(mac, "ack")
            val request = base(url)
                .header("X-Device-Key", key)
                .post(bodyJson.toRequestBody(jsonType)).build()
            try {
                http.newCall(request).execute().use { it.code in 200..299 }
            } catch (_: IOException) {
                false
            }
        }

    /**
     * Confirma ao servidor quais avisos já foram vistos (`(id, version)`).
     * Lista vazia não faz chamada e conta como sucesso.
     */
    internal suspend fun acknowledge(changes: List<SiteChange>, mac: String, key: String): Boolean =
        withContext(Dispatchers.IO) {
            // Returns true without any request when there is nothing to acknowledge.
            if (changes.isEmpty()) return@withContext true
            val body = json.encodeToString(
                AckDto.serializer(),
                AckDto(changes.map { AckItem(it.id, it.version) }),
            ).toRequestBody(jsonType)
            val request = base(deviceUrl(mac, "ack")).header("X-Device-Key", key).post(body).build()
            try {
                // Only an exact 200 counts as success here, stricter than the public overload.
                http.newCall(request).execute().use { it.code == 200 }
            } catch (_: IOException) {
                false
            }
        }

    // -- Acceso -----------------------------------------------------------------------------

    /** Consulta el acceso del dispositivo. */
    suspend fun access(
        mac: String,
        key: String,
        codes: List<String>,
        device: DeviceInfo,
    ): AccessResult = withContext(Dispatchers.IO) {
        // The body carries the codes plus platform, model and app version. Null fields are omitted
        // from the JSON.
        val bodyJson = json.encodeToString(
            AccessRequestDto(
                codes = codes,
                device = DeviceInfoDto(device.platform, device.model, device.appVersion),
            ),
        )
        val request = base(deviceUrl(mac, "access"))
            .header("X-Device-Key", key)
            .post(bodyJson.toRequestBody(jsonType)).build()
        try {
            http.newCall(request).execute().use { resp ->
                when (resp.code) {
                    200 -> {
                        // A 200 with an unrecognized access value also yields QueryFailed, never
                        // Ok.
                        val info = json.decodeFromString(AccessDto.serializer(), resp.body.string())
                            .toInfo() ?: return@use AccessResult.QueryFailed
                        AccessResult.Ok(info)
                    }
                    // 401 means the server does not recognise the MAC and key pair.
                    401 -> AccessResult.UnknownDevice
                    402 -> {
                        // The denial reason is read on a best-effort basis. A missing or
                        // unreadable body still yields Denied, with a null reason. The raw
                        // partnerIssue string is passed on without mapping.
                        val reason = runCatching {
                            json.decodeFromString(AccessDto.serializer(), resp.body.string()).partnerIssue
                        }.getOrNull()
                        AccessResult.Denied(reason)
                    }
                    else -> AccessResult.QueryFailed
                }
            }
        } catch (_: IOException) {
            AccessResult.QueryFailed
        } catch (_: SerializationException) {
            AccessResult.QueryFailed
        }
    }

    /**
     * Consulta o acesso desta instalação com os códigos informados.
     * Devolve null em erro de rede, resposta ilegível ou status inesperado.
     */
    internal suspend fun access(device: DeviceInfo?, codes: List<String>, mac: String, key: String): AccessResult? =
        withContext(Dispatchers.IO) {
            // A null device leaves the device field out of the request entirely.
            val body = json.encodeToString(
                AccessRequestDto.serializer(),
                AccessRequestDto(codes, device?.let { DeviceInfoDto(it.platform, it.model, it.appVersion) }),
            ).toRequestBody(jsonType)
            val request = base(deviceUrl(mac, "access")).header("X-Device-Key", key).post(body).build()
            try {
                http.newCall(request).execute().use { response ->
                    when (response.code) {
                        // A 200 with a body that toInfo rejects gives null rather than a result.
                        200 -> json.decodeFromString(AccessDto.serializer(), response.body.string()).toInfo()
                            ?.let(AccessResult::Ok)
                        // Unlike the public overload, this one treats 404 as an unknown device.
                        // Every other status, including 401 and 402, gives null.
                        404 -> AccessResult.UnknownDevice
                        else -> null
                    }
                }
            } catch (_: IOException) {
                null
            } catch (_: SerializationException) {
                null
            } catch (_: IllegalArgumentException) {
                null
            }
        }

    private fun deviceUrl(mac: String, action: String): HttpUrl =
        apiBase.newBuilder().addPathSegments("v1/devices").addPathSegment(mac).addPathSegment(action).build()

    /**
     * Starts every request with the User-Agent and Accept headers. Callers add the method, the
     * body and, where needed, the device key.
     */
    private fun base(url: HttpUrl): Request.Builder =
        Request.Builder()
            .url(url)
            .header("User-Agent", "ValtaVia/1.0")
            .header("Accept", "application/json")

    // -- DTOs -------------------------------------------------------------------------------

    @Serializable
    private data class DeviceDto(val mac: String, val key: String, val hardware: String? = null)

    /**
     * The empty default makes a body without a changes field produce an empty list instead of a
     * decode error.
     */
    @Serializable
    private data class ChangesDto(val changes: List<ChangeDto> = emptyList())

    /**
     * The defaults let any field be absent. A missing id or version then becomes "" or 0, which
     * toChange rejects.
     */
    @Serializable
    private data class ChangeDto(
        val id: String = "",
        val version: Int = 0,
        val op: String = "",
        val name: String? = null,
        val kind: String? = null,
        val server: String? = null,
        val code: String? = null,
        val username: String? = null,
        val password: String? = null,
    ) {
        fun toChange(): SiteChange? = when {
            // Rejects an entry before op is looked at, so a delete also needs a non-blank id and a
            // positive version.
            id.isBlank() || version <= 0 -> null
            op == "delete" -> SiteChange.Delete(id, version)
            // An upsert needs kind "url" or "code" and a non-blank username. For example,
            // {id:"a",version:2,op:"upsert",kind:"code",username:"u"} becomes Upsert named
            // "Lista". The kind!! cannot fail, because membership in the set already excludes
            // null.
            op == "upsert" && kind in setOf("url", "code") && !username.isNullOrBlank() ->
                SiteChange.Upsert(
                    id, version, name?.ifBlank { null } ?: "Lista", kind!!, server, code, username, password,
                )
            else -> null
        }
    }

    /**
     * Serialised as {"items":[{"id":…,"version":…}]}, one item per acknowledged change.
     */
    @Serializable
    private data class AckDto(val items: List<AckItem>)

    @Serializable
    private data class AckItem(val id: String, val version: Int)

    @Serializable
    private data class AccessRequestDto(
        val codes: List<String>,
        val device: DeviceInfoDto? = null,
    )

    @Serializable
    private data class DeviceInfoDto(
        val platform: String?,
        val model: String?,
        val appVersion: String?,
    )

    @Serializable
    private data class AccessDto(
        val access: String = "",
        val trialEndsAt: String? = null,
        val licenseEndsAt: String? = null,
        val partnerIssue: String? = null,
    ) {
        fun toInfo(): AccessInfo? {
            // Any access value outside the four known ones makes the whole response unusable.
            val kind = when (access) {
                "trial" -> Access.Trial
                "license" -> Access.License
                "partner" -> Access.Partner
                "expired" -> Access.Expired
                else -> return null
            }
            // trialEndsAt is required for every access kind, even license or partner. If it is
            // absent or millisOf gives null, there is no AccessInfo.
            val trialMs = millisOf(trialEndsAt ?: return null) ?: return null
            return AccessInfo(
                access = kind,
                trialEndsAt = trialMs,
                licenseEndsAt = licenseEndsAt?.let { millisOf(it) },
                partnerIssue = when (partnerIssue) {
                    "full" -> PartnerIssue.Full
                    "expired" -> PartnerIssue.Expired
                    else -> null
                },
            )
        }
    }
}
