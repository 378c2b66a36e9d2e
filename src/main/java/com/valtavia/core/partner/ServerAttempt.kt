/*
 * Pairs a server URL with the AuthResult obtained for it.
 */
package com.valtavia.core.partner

import com.valtavia.core.xtream.AuthResult
import okhttp3.HttpUrl

data class ServerAttempt(val server: HttpUrl, val result: AuthResult)
