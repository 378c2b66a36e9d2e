/*
 * Tests partner access-code lookup. It covers the normalization and format rules, then how the
 * client maps the stub's answers, raw HTTP statuses, bad bodies and a dead host to
 * AccessCodeResult values.
 */
package com.valtavia.core.partner

import com.valtavia.core.deadUrl
import com.valtavia.core.mockServer
import com.valtavia.stubs.PartnerApiStub
import java.io.File
import kotlinx.coroutines.runBlocking
import mockwebserver3.MockResponse
import okhttp3.HttpUrl.Companion.toHttpUrl
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class AccessCodeClientTest {

    @Test
    fun `resolves a partner code`() = runBlocking {
        PartnerApiStub(File("stubs/partner-api.json")).use { api ->
            val client = AccessCodeClient(api.baseUrl.toHttpUrl())
            val servers = listOf("http://tv.parceiro-um.example:8080/".toHttpUrl(), "http://reserva.parceiro-um.example/".toHttpUrl())
            // Spaces, case and the hyphen are normalized away before lookup, and both partner
            // servers come back as HttpUrl values.
            assertEquals(AccessCodeResult.Found(PartnerInfo("PARCEIRO1", "Parceiro Um", servers)), client.resolve(" parceiro-1 "))
            assertEquals(AccessCodeResult.Inactive, client.resolve("ANTIGO22"))
            assertEquals(AccessCodeResult.NotFound, client.resolve("NAOEXISTE"))
        }
    }

    @Test
    fun `normalizes and validates codes`() {
        assertEquals("AB12CD", AccessCode.normalize("ab-12 cd"))
        assertTrue(AccessCode.isValid("AB12"))
        // Three and seventeen characters fail while four passes; isValid expects text that is
        // already normalized, so lowercase letters and hyphens fail.
        for (code in listOf("AB1", "A".repeat(17), "ab12", "AB-12")) assertFalse(AccessCode.isValid(code), code)
    }

    @Test
    fun `refuses a malformed code without a request, and maps statuses and bodies`() = runBlocking {
        // Each case appends exactly one response before its call, and the dispatcher takes that
        // response off the front.
        val answers = ArrayDeque<MockResponse>()
        mockServer { answers.removeFirst() }.use { server ->
            val client = AccessCodeClient(server.url("/"))
            assertEquals(AccessCodeResult.InvalidFormat, client.resolve("a b"))
            // The format check runs before any network call.
            assertEquals(0, server.requestCount)

            // Server errors, non-JSON, a blank code and a payload with no usable server URL all
            // map to Unavailable, and 429 maps to TooManyAttempts. The last case drops the server
            // without a scheme and falls back to the code when the name is blank.
            val cases = listOf(
                MockResponse(code = 429) to AccessCodeResult.TooManyAttempts,
                MockResponse(code = 500) to AccessCodeResult.Unavailable,
                MockResponse(body = """{"code": "ABCD", "servers": ["ftp://x", "a b"]}""") to AccessCodeResult.Unavailable,
                MockResponse(body = """{"code": " ", "servers": ["http://tv.example"]}""") to AccessCodeResult.Unavailable,
                MockResponse(body = "<html>") to AccessCodeResult.Unavailable,
                MockResponse(body = """{"code": "ABCD", "name": "", "servers": ["tv.example", "http://tv.example/"]}""") to
                    AccessCodeResult.Found(PartnerInfo("ABCD", "ABCD", listOf("http://tv.example/".toHttpUrl()))),
            )
            for ((response, expected) in cases) {
                answers += response
                assertEquals(expected, client.resolve("abcd"))
            }
            // takeRequest returns the earliest recorded request, and its path shows the code
            // uppercased under /v1/codes/.
            assertEquals("/v1/codes/ABCD", server.takeRequest().url.encodedPath)
        }
        // A refused connection becomes Unavailable rather than an exception.
        assertEquals(AccessCodeResult.Unavailable, AccessCodeClient(deadUrl()).resolve("ABCD"))
    }
}
