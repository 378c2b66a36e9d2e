package com.valtavia.core.update

import okhttp3.HttpUrl

/** One published build. */
data class AppRelease(
    val versionCode: Int,
    val versionName: String,
    val fileUrl: HttpUrl,
    val sha256: String,
    val sizeBytes: Long,
    val notes: Map<String, String>,
)
