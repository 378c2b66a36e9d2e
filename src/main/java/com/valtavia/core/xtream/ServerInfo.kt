package com.valtavia.core.xtream

/** Campos de `server_info`. */
data class ServerInfo(
    private val url: String?,
    private val port: String?,
    private val httpsPort: String?,
    private val protocol: String?,
    private val timezone: String?,
    private val timestampNowEpochSeconds: Long?,
)
