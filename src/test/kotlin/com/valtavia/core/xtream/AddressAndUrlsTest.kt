/*
 * Tests how typed server text becomes a base URL with optional credentials, and how playback URLs
 * are built from credentials.
 */
package com.valtavia.core.xtream

import okhttp3.HttpUrl.Companion.toHttpUrl
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class AddressAndUrlsTest {

    @Test
    fun `reads a typed address with its credentials`() {
        // The input is trimmed, given http, has its double slash collapsed and its script name
        // dropped regardless of case, and keeps the /iptv/ path; extra query parameters are
        // ignored.
        assertEquals(
            ServerAddressResult.Valid("http://painel.example:8080/iptv/".toHttpUrl(), "ana", "s3nha"),
            ServerAddress.parse("  painel.example:8080//iptv/GET.PHP?username=ana&password=s3nha&type=m3u "),
        )
        // An empty username reads as null, and https is kept.
        assertEquals(
            ServerAddressResult.Valid("https://painel.example/".toHttpUrl(), null, null),
            ServerAddress.parse("https://painel.example/player_api.php?username="),
        )
    }

    @Test
    fun `rejects blank input, spaces, other schemes and unparseable addresses`() {
        for (input in listOf(" ", "painel .example", "rtmp://painel.example", "http://:80")) {
            assertTrue(ServerAddress.parse(input) is ServerAddressResult.Invalid, input)
        }
    }

    @Test
    fun `builds playback URLs`() {
        val credentials = XtreamCredentials("http://painel.example:8080/".toHttpUrl(), "ana", "a/b")
        // The password is percent-encoded as a single path segment; extensions are trimmed and
        // lowercased, and an empty one becomes mp4.
        assertEquals("http://painel.example:8080/live/ana/a%2Fb/7.ts", StreamUrls.live(credentials, 7, "ts").toString())
        assertEquals("http://painel.example:8080/movie/ana/a%2Fb/8.mkv", StreamUrls.movie(credentials, 8, " MKV ").toString())
        assertEquals("http://painel.example:8080/series/ana/a%2Fb/9.mp4", StreamUrls.episode(credentials, "9", "").toString())
    }
}
