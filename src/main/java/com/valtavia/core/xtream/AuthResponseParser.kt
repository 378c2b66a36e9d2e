/*
 * Turns a raw Xtream authentication body into one AuthResult, using a lenient
 * kotlinx.serialization Json instance. The parse method first checks structure: malformed JSON, a
 * root array, a non-object root, a missing or empty user_info, and an auth flag of 0. It then
 * builds AccountInfo and ServerInfo from fields read through the tolerant helpers at the bottom.
 * Last, it picks the result from the parsed AccountStatus. The helpers read every field as
 * primitive text, so numbers sent as strings or decimals are still accepted.
 */
package com.valtavia.core.xtream

import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Traduz a resposta bruta de autenticação em um [AuthResult].
 *
 * 1. JSON malformado → [AuthResult.InvalidResponse]
 * 2. Array na raiz → [AuthResult.InvalidCredentials]
 * 3. `user_info` ausente/vazio → [AuthResult.InvalidCredentials]
 * 4. `user_info.auth == 0` → [AuthResult.InvalidCredentials]
 * 5. status "Expired" → [AuthResult.AccountExpired]
 * 6. status "Banned" ou "Disabled" → [AuthResult.AccountBlocked]
 * 7. qualquer outro status → [AuthResult.Success]
 *
 * Função pura, sem estado.
 */
internal object AuthResponseParser {

    // Tolerante a campos extras e a JSON fora do padrão estrito.
    private val json = Json {
        ignoreUnknownKeys = true
        // Lenient mode accepts non-strict input such as unquoted keys and string values.
        isLenient = true
    }

    fun parse(body: String): AuthResult {
        val root: JsonElement = try {
            json.parseToJsonElement(body)
        } catch (e: SerializationException) {
            // The parser message is cut to 120 characters to keep the result text short.
            return AuthResult.InvalidResponse(
                "JSON inválido: ${e.message?.take(120)}"
            )
        } catch (e: IllegalArgumentException) {
            // Any other IllegalArgumentException from parsing gets the same treatment as a
            // serialization error.
            return AuthResult.InvalidResponse(
                "JSON inválido: ${e.message?.take(120)}"
            )
        }

        // Regra 2: array na raiz → credencial inválida.
        if (root is JsonArray) return AuthResult.InvalidCredentials

        // A bare primitive root, such as a number or string, counts as an unusable response rather
        // than bad credentials.
        if (root !is JsonObject) {
            return AuthResult.InvalidResponse("Resposta não é um objeto JSON.")
        }

        // Regra 3: `user_info` ausente → credencial inválida.
        val userInfo = root["user_info"] as? JsonObject
            ?: return AuthResult.InvalidCredentials

        // Regra 3 (variante): `user_info == {}` → igual ausência.
        if (userInfo.isEmpty()) return AuthResult.InvalidCredentials

        // Regra 4: auth == 0 → credencial inválida.
        val authFlag = userInfo.int("auth")
        // A missing or non-numeric auth gives null and does not reject. Only a value reading as 0
        // rejects, including "0" or "0.9", which truncates to 0.
        if (authFlag == 0) {
            return AuthResult.InvalidCredentials
        }

        // An exp_date or created_at of 0 or below becomes null. is_trial is true only when it
        // reads as exactly 1.
        val account = AccountInfo(
            username = userInfo.string("username").orEmpty(),
            status = AccountStatus.from(userInfo.string("status")),
            isTrial = userInfo.int("is_trial") == 1,
            expiresAtEpochSeconds = userInfo.long("exp_date")?.takeIf { it > 0 },
            createdAtEpochSeconds = userInfo.long("created_at")?.takeIf { it > 0 },
            activeConnections = userInfo.int("active_cons"),
            maxConnections   = userInfo.int("max_connections"),
            allowedOutputFormats = (userInfo["allowed_output_formats"] as? JsonArray)
                ?.mapNotNull { (it as? JsonPrimitive)?.contentOrNullSafe() }
                ?: emptyList(),
            message = userInfo.string("message")?.takeUnless { it.isBlank() },
        )

        // server_info is optional; when it is absent, every ServerInfo field is null.
        val serverObj = root["server_info"] as? JsonObject
        val server = ServerInfo(
            url               = serverObj?.string("url"),
            port              = serverObj?.string("port"),
            httpsPort         = serverObj?.string("https_port"),
            protocol          = serverObj?.string("server_protocol"),
            timezone          = serverObj?.string("timezone"),
            timestampNowEpochSeconds = serverObj?.long("timestamp_now"),
        )

        // Regra 5–7: status de negócio.
        return when (account.status) {
            AccountStatus.Expired     -> AuthResult.AccountExpired(account)
            AccountStatus.Banned,
            AccountStatus.Disabled    -> AuthResult.AccountBlocked(account)
            // Unknown statuses, including an empty or missing status, are treated as success.
            AccountStatus.Active      -> AuthResult.Success(account, server)
            is AccountStatus.Other    -> AuthResult.Success(account, server)
        }
    }

    // -- helpers de leitura tolerante --

    private fun JsonObject.string(key: String): String? =
        (this[key] as? JsonPrimitive)?.contentOrNullSafe()

    /**
     * Tries an integer first, then a decimal truncated toward zero, so "1700000000.7" gives
     * 1700000000. Non-numeric text gives null.
     */
    private fun JsonObject.long(key: String): Long? {
        val s = string(key)?.trim() ?: return null
        return s.toLongOrNull() ?: s.toDoubleOrNull()?.toLong()
    }

    private fun JsonObject.int(key: String): Int? = long(key)?.toInt()

    /**
     * JsonNull is a JsonPrimitive whose content is the text "null", so it is checked first and
     * mapped to a real null.
     */
    private fun JsonPrimitive.contentOrNullSafe(): String? =
        if (this is JsonNull) null else content
}
