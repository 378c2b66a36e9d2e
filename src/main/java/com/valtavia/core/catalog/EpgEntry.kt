package com.valtavia.core.catalog

/** One programme in the channel's guide. Times are epoch seconds. */
data class EpgEntry(
    val title: String,
    val description: String?,
    val startEpochSeconds: Long,
    val endEpochSeconds: Long
) {
    /** Inclusive on the start so a programme is on air the instant it begins. */
    fun isOnAirAt(epochSeconds: Long): Boolean =
        epochSeconds < endEpochSeconds && startEpochSeconds <= epochSeconds
}
