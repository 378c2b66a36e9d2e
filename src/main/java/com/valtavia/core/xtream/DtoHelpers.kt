/*
 * Turns raw panel DTO fields into checked values: HTTP(S) URLs, a rating on the ten-point scale,
 * and years kept within 1900–2100 or matched by a regex.
 */
package com.valtavia.core.xtream

// --- Helpers for the Xtream JSON DTOs -------------------------------------------------------
// Fail-soft helpers: anything unexpected becomes null instead of throwing.

/** Accepts HTTP(S) only. Rejects placeholders like "N/A" or "null". */
internal fun String?.asHttpUrlOrNull(): String? = this?.trim()?.takeIf {
    // The value is trimmed before both the check and the return, and the scheme test ignores case.
    it.startsWith("http://", ignoreCase = true) || it.startsWith("https://", ignoreCase = true)
}

/** Prefers `rating` (0-10); otherwise converts `rating_5based` (0-5) to the same scale. */
internal fun normalizeRating(rating: Double?, rating5: Double?): Double? = when {
    // A zero or negative value counts as missing, e.g. rating 0 and rating_5based 4.5 give 9.0.
    rating != null && rating > 0 -> rating.coerceIn(0.0, 10.0)
    // coerceIn caps input that is off the scale: rating 12 gives 10.0, and rating_5based 6 gives
    // 10.0.
    rating5 != null && rating5 > 0 -> (rating5 * 2).coerceIn(0.0, 10.0)
    else -> null
}

private val yearRange = 1900..2100

/** Year from the first four characters of a `YYYY[-...]` release date. */
internal fun parseYear(raw: String?): Int? {
    // Only a leading year works: "2023-08-16" gives 2023, but "Jun 2023" gives null.
    val head = raw?.trim()?.take(4) ?: return null
    return head.toIntOrNull()?.takeIf { it in yearRange }
}

/** Pull a 4-digit year out of a release/date string that may not lead with the year,
 *  e.g. "11-NOV-2023 00:00:00 GMT", "2023/08/16", "Jun 2023". */
internal fun yearFromDate(raw: String): Int? =
    Regex("\\b(19|20)\\d{2}\\b").find(raw)?.value?.toInt()

/** Movie year embedded in a "(2023)" title suffix, e.g. "Dune (2021)". */
internal fun yearFromTitle(title: String): Int? =
    Regex("\\((\\d{4})\\)\\s*$").find(title)?.groupValues?.get(1)?.toInt()
        ?.takeIf { it in yearRange }
