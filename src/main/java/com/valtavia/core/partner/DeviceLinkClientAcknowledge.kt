package com.valtavia.core.partner

import com.valtavia.core.partner.DeviceLinkClient.AckDto
import com.valtavia.core.partner.DeviceLinkClient.AckItem
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Confirma ao servidor quais avisos já foram vistos (`(id, version)`).
 * Lista vazia não faz chamada e conta como sucesso.
 */
internal suspend fun DeviceLinkClient.acknowledge(changes: List<SiteChange>, mac: String, key: String): Boolean =
    withContext(Dispatchers.IO) {
        // Nothing to confirm, so no request is made.
        if (changes.isEmpty()) return@withContext true
        val body = json.encodeToString(
            AckDto.serializer(),
            AckDto(changes.map { AckItem(it.id, it.version) }),
        ).toRequestBody(jsonType)
        val request = base(deviceUrl(mac, "ack")).header("X-Device-Key", key).post(body).build()
        try {
            // Only 200 counts as confirmed. Any other status returns false, and use closes the
            // response.
            http.newCall(request).execute().use { it.code == 200 }
        } catch (_: IOException) {
            // Network errors return false instead of throwing.
            false
        }
    }
