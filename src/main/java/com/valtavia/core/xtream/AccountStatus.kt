package com.valtavia.core.xtream

/** Status textual da conta segundo o provedor Xtream. */
sealed interface AccountStatus {
    data object Active : AccountStatus
    data object Expired : AccountStatus
    data object Banned : AccountStatus
    data object Disabled : AccountStatus
    /** Qualquer outro valor que o provedor retorne e que ainda não conhecemos. */
    data class Other(val raw: String) : AccountStatus

    companion object {
        /**
         * Matching ignores case and surrounding spaces. Other keeps the trimmed original casing,
         * and null becomes Other with an empty string.
         */
        fun from(raw: String?): AccountStatus = when (raw?.trim()?.lowercase()) {
            "active" -> Active
            "expired" -> Expired
            "banned" -> Banned
            "disabled" -> Disabled
            // '' ou null também caem em qualquer outro caso
            else -> Other(raw?.trim().orEmpty())
        }
    }
}
