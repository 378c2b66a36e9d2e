package com.valtavia.core.xtream

import okhttp3.HttpUrl

/** Connection parameters for one Xtream server; [server] is its base URL. */
data class XtreamCredentials(
    val server: HttpUrl,
    val username: String,
    val password: String,
)
