package com.valtavia.core.partner

import com.valtavia.core.xtream.AuthResult
import com.valtavia.core.xtream.XtreamClient
import com.valtavia.core.xtream.XtreamCredentials
import java.util.Locale
import okhttp3.HttpUrl

/** Partner access-code helpers (pure). */
object AccessCode {

    // 4–16 chars, A–Z/0–9 once normalised (uppercase, no dashes/whitespace).
    private val valid = Regex("^[A-Z0-9]{4,16}$")

    /** Uppercase and strip dashes/whitespace so "ab-12 cd" matches "AB12CD". */
    fun normalize(raw: String): String =
        raw.uppercase(Locale.ROOT).filterNot { it.isWhitespace() || it == '-' }

    /**
     * Expects normalize() output; raw "ab-12" fails until uppercased and stripped.
     */
    fun isValid(code: String): Boolean = valid.matches(code)
}

/**
 * Testa as credenciais em cada servidor, na ordem, e devolve a PRIMEIRA tentativa
 * que autentica. Outras falhas passam para o próximo; um erro de conta
 * (ex.: senha errada/expirada) para ali mesmo. Sem nenhuma parada, devolve a última tentativa.
 */
suspend fun XtreamClient.authenticateAny(
    servers: List<HttpUrl>,
    username: String,
    password: String,
): ServerAttempt {
    // An empty list would leave `last` null, so it fails fast here instead.
    require(servers.isNotEmpty()) { "Nenhum endereço para tentar." }
    var last: ServerAttempt? = null
    for (server in servers) {
        val credentials = XtreamCredentials(server = server, username = username, password = password)
        val result = authenticate(credentials)
        // Overwritten on every pass, so if nothing stops the loop the result is the final server's
        // attempt.
        last = ServerAttempt(server, result)
        // Any failure not about the account, such as a connection error, moves on to the next
        // server.
        when (result) {
            is AuthResult.Success -> return last
            is AuthResult.Failure -> if (result.isAboutAccount()) return last
        }
    }
    // Never null here: the require above guarantees at least one pass.
    return checkNotNull(last)
}

/** Falha de CONTA (não de conexão): mostra essa direto, sem provar o próximo servidor. */
fun AuthResult.Failure.isAboutAccount(): Boolean =
    this is AuthResult.InvalidCredentials || this is AuthResult.AccountExpired || this is AuthResult.AccountBlocked
