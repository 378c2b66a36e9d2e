package com.valtavia.core.partner

/**
 * Informações do aparelho enviadas ao servidor — só plataforma,
 * modelo e versão do app.
 */
data class DeviceInfo(
    val platform: String,
    val model: String?,
    val appVersion: String?,
)
