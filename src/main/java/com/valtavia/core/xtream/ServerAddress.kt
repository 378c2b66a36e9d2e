package com.valtavia.core.xtream

import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

/**
 * Normaliza o que o usuário digitou como "servidor" no login, do jeito que os painéis entregam:
 *  - completa o esquema quando falta (servidor.com:8080 → http://servidor.com:8080);
 *  - extrai usuário/senha da própria URL (servidor.com/get.php?username=x&password=y);
 *  - descarta arquivos de painel (get.php, player_api.php, xmltv.php, panel_api.php) no fim do caminho;
 *  - garante um trailing slash.
 */
object ServerAddress {

    private val panelFiles = setOf("get.php", "player_api.php", "xmltv.php", "panel_api.php")

    fun parse(input: String): ServerAddressResult {
        val trimmed = input.trim()
        if (trimmed.isEmpty()) return ServerAddressResult.Invalid("Informe a URL do servidor.")
        // Checked after trimming, so only whitespace inside the address reaches this rejection.
        if (trimmed.any { it.isWhitespace() }) {
            return ServerAddressResult.Invalid("A URL do servidor não pode ter espaços.")
        }

        val withScheme = when {
            trimmed.startsWith("http://", ignoreCase = true) ||
                trimmed.startsWith("https://", ignoreCase = true) -> trimmed
            // Outro esquema explícito (ftp://, rtmp://…) não vira http:// silenciosamente.
            trimmed.contains("://") -> return ServerAddressResult.Invalid(
                "Use um endereço que comece com http:// ou https://.",
            )
            else -> "http://$trimmed"
        }

        val url = withScheme.toHttpUrlOrNull()
            ?: return ServerAddressResult.Invalid("Endereço inválido. Exemplo: http://servidor.com:8080")

        // Empty segments are dropped, so //a//b/ becomes [a, b]. Only the last one is compared,
        // ignoring case, so /x/GET.PHP reduces to /x/.
        val segments = url.pathSegments.filter { it.isNotEmpty() }.toMutableList()
        if (segments.isNotEmpty() && segments.last().lowercase() in panelFiles) {
            segments.removeAt(segments.lastIndex)
        }

        val base = url.newBuilder()
            .query(null)
            .fragment(null)
            .encodedPath("/")
            .apply { segments.forEach { addPathSegment(it) } }
            .addPathSegment("")
            .build()

        // Credentials come from url, not base, because base has its query cleared. An empty or
        // missing value becomes null.
        return ServerAddressResult.Valid(
            baseUrl = base,
            username = url.queryParameter("username").orEmpty().ifEmpty { null },
            password = url.queryParameter("password").orEmpty().ifEmpty { null },
        )
    }
}
