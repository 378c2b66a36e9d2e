package com.valtavia.core.xtream

/** Result of logging in to an Xtream server. */
sealed interface AuthResult {
    data class Success(val account: AccountInfo, val server: ServerInfo) : AuthResult

    /**
     * Every failure carries its own user-facing text, so callers can show any of them without
     * matching on the type.
     */
    sealed interface Failure : AuthResult {
        val message: String
    }

    // ---- Credentials / subscription ----
    data object InvalidCredentials : Failure {
        override val message = "Usuário ou senha incorretos."
    }

    data class AccountExpired(val account: AccountInfo) : Failure {
        override val message = "Esta lista está vencida. Renove com o seu fornecedor."
    }

    data class AccountBlocked(val account: AccountInfo) : Failure {
        /**
         * Chosen from the status at construction; any status other than Banned or Disabled gets
         * the generic text.
         */
        override val message = when (account.status) {
            AccountStatus.Banned -> "Esta lista foi bloqueada pelo servidor."
            AccountStatus.Disabled -> "Esta lista está desativada no servidor."
            else -> "O servidor não liberou esta lista."
        }
    }

    // ---- URL / server ----
    /** Reached a host but it doesn't answer as an Xtream-compatible API. */
    data object NotAnXtreamServer : Failure {
        override val message = "Não encontramos um servidor de listas nesse endereço. Confira a URL."
    }

    /** The server answered in a format the app can't read. */
    data class InvalidResponse(val detail: String) : Failure {
        /**
         * The detail stays out of the user text; the message is the same whatever the detail.
         */
        override val message = "O servidor respondeu em um formato que o app não reconhece."
    }

    data class HttpError(val code: Int) : Failure {
        /**
         * The status code is shown to the user, e.g. HttpError(503) reads "erro (503)".
         */
        override val message = "O servidor respondeu com erro ($code). Tente de novo em instantes."
    }

    // ---- Network ----
    data object HostNotFound : Failure {
        override val message = "Servidor não encontrado. Confira a URL e a sua conexão."
    }

    data object Timeout : Failure {
        override val message = "O servidor demorou demais para responder."
    }

    /** Could not connect to the server. */
    data object Unreachable : Failure {
        override val message = "Não foi possível conectar ao servidor. Confira a URL e a porta."
    }

    /** The HTTPS connection failed. */
    data object SecureConnectionFailed : Failure {
        override val message = "Falha na conexão segura (HTTPS). Tente o endereço com http://."
    }

    data class NetworkError(val detail: String) : Failure {
        override val message = "Erro de conexão. Verifique a internet e tente de novo."
    }
}
