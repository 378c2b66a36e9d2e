package com.valtavia.core.partner

import java.util.Locale

/** Partner access-code helpers (pure). */
object AccessCode {

    // 4–16 chars, A–Z/0–9 once normalised (uppercase, no dashes/whitespace).
    private val valid = Regex("^[A-Z0-9]{4,16}$")

    /** Uppercase and strip dashes/whitespace so "ab-12 cd" matches "AB12CD". */
    fun normalize(raw: String): String =
        raw.uppercase(Locale.ROOT).filterNot { it.isWhitespace() || it == '-' }

    /**
     * Expects normalize() output; raw "ab-12" fails until uppercased and stripped.
     */
    fun isValid(code: String): Boolean = valid.matches(code)
}
