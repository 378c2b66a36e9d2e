package com.valtavia.core.partner

import okhttp3.HttpUrl

/** A partner's code, name and stream servers. */
data class PartnerInfo(
    val code: String,
    val name: String,
    val servers: List<HttpUrl>,
)
