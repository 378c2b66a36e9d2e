package com.valtavia.core.xtream

/** Perfil do assinante retornado em `user_info`. */
data class AccountInfo(
    val username: String,
    val status: AccountStatus,
    val isTrial: Boolean,
    /** Momento de expiração em segundos epoch; `null` quando ausente ou não positivo. */
    val expiresAtEpochSeconds: Long?,
    val createdAtEpochSeconds: Long?,
    val activeConnections: Int?,
    val maxConnections: Int?,
    /** ex: ["ts", "m3u8"] */
    val allowedOutputFormats: List<String>,
    /** Mensagem livre do provedor; `null` quando ausente ou em branco. */
    val message: String?,
)
