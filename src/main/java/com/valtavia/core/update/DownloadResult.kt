/*
 * Sealed download outcomes, so a when must handle Ok, Corrupted, Failed.
 */
package com.valtavia.core.update

import java.io.File

sealed interface DownloadResult {
    data class Ok(val file: File) : DownloadResult
    data object Corrupted : DownloadResult
    data object Failed : DownloadResult
}
