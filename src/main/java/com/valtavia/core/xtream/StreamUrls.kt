/*
 * Builds playback URLs by appending four path segments to the credentials' server URL: a content
 * kind, the username, the password, and a file name made of the id plus an extension.
 */
package com.valtavia.core.xtream

import okhttp3.HttpUrl

/**
 * URLs de reprodução por tipo de conteúdo.
 *
 * Extensão ausente ou vazia cai em "mp4".
 */
object StreamUrls {

    /**
     * Live streams use the extension exactly as given, with no trimming, lowercasing or mp4
     * fallback.
     */
    fun live(credentials: XtreamCredentials, streamId: Long, extension: String): HttpUrl =
        build(credentials, "live", "$streamId.$extension")

    fun movie(credentials: XtreamCredentials, streamId: Long, containerExtension: String?): HttpUrl =
        build(credentials, "movie", "$streamId.${orDefault(containerExtension)}")

    fun episode(credentials: XtreamCredentials, episodeId: String, containerExtension: String?): HttpUrl =
        build(credentials, "series", "$episodeId.${orDefault(containerExtension)}")

    /**
     * Trims and lowercases the value; null, empty or blank input becomes mp4, so " MKV " gives mkv
     * and "  " gives mp4.
     */
    private fun orDefault(value: String?): String =
        value?.trim()?.lowercase()?.ifEmpty { null } ?: "mp4"

    private fun build(credentials: XtreamCredentials, kind: String, file: String): HttpUrl =
        credentials.server.newBuilder()
            .addPathSegment(kind)
            .addPathSegment(credentials.username)
            .addPathSegment(credentials.password)
            .addPathSegment(file)
            .build()
}
