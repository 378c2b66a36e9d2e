package com.valtavia.core.xtream

/** Campos de `server_info`. */
data class ServerInfo(
    val url: String?,
    val port: String?,
    val httpsPort: String?,
    val protocol: String?,
    val timezone: String?,
    val timestampNowEpochSeconds: Long?,
)
