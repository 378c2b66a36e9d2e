/*
 * Parse outcome: a normalized base URL plus optional embedded credentials, or a user-facing
 * rejection reason.
 */
package com.valtavia.core.xtream

import okhttp3.HttpUrl

sealed interface ServerAddressResult {
    data class Valid(
        val baseUrl: HttpUrl,
        val username: String?,
        val password: String?,
    ) : ServerAddressResult

    data class Invalid(val reason: String) : ServerAddressResult
}
