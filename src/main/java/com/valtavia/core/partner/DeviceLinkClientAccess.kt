package com.valtavia.core.partner

import com.valtavia.core.partner.DeviceLinkClient.AccessDto
import com.valtavia.core.partner.DeviceLinkClient.AccessRequestDto
import com.valtavia.core.partner.DeviceLinkClient.DeviceInfoDto
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.SerializationException
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Consulta o acesso desta instalação com os códigos informados.
 * Devolve null em erro de rede, resposta ilegível ou status inesperado.
 */
internal suspend fun DeviceLinkClient.access(device: DeviceInfo?, codes: List<String>, mac: String, key: String): AccessResult? =
    withContext(Dispatchers.IO) {
        // With a null device the request carries no device info. Codes are sent as given.
        val body = json.encodeToString(
            AccessRequestDto.serializer(),
            AccessRequestDto(codes, device?.let { DeviceInfoDto(it.platform, it.model, it.appVersion) }),
        ).toRequestBody(jsonType)
        // Authenticated by the X-Device-Key header, not by anything in the body.
        val request = base(deviceUrl(mac, "access")).header("X-Device-Key", key).post(body).build()
        try {
            // use closes the response on every branch, including when decoding throws.
            http.newCall(request).execute().use { response ->
                when (response.code) {
                    // If toInfo gives null, the result is null, the same as an unreadable reply,
                    // not Ok.
                    200 -> json.decodeFromString(AccessDto.serializer(), response.body.string()).toInfo()
                        ?.let(AccessResult::Ok)
                    404 -> AccessResult.UnknownDevice
                    else -> null
                }
            }
        } catch (_: IOException) {
            null
        } catch (_: SerializationException) {
            null
        } catch (_: IllegalArgumentException) {
            // Other argument errors also end as null, so callers only ever see null for any
            // failure.
            null
        }
    }
