package com.valtavia.core.partner

import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

/** Parses a UTC instant, with or without milliseconds; null if neither pattern fits. */
internal fun millisOf(iso: String): Long? {
    val patterns = listOf("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", "yyyy-MM-dd'T'HH:mm:ss'Z'")
    for (pattern in patterns) {
        // A fresh formatter for each try, because SimpleDateFormat is not thread-safe.
        val fmt = SimpleDateFormat(pattern, Locale.US)
        fmt.timeZone = TimeZone.getTimeZone("UTC")
        // Strict, so month 13 fails instead of rolling into the next year.
        fmt.isLenient = false
        runCatching { fmt.parse(iso) }.getOrNull()?.let { return it.time }
    }
    return null
}
