/*
 * Tests device registration, change listing and acknowledgement, and access checks. First comes
 * one sequence against the partner stub, whose state carries over between calls; then each rule is
 * tested against a fixed mock answer. The order of the sequence matters: registering sets the key
 * that later calls must match, and acknowledging empties the change list.
 */
package com.valtavia.core.partner

import com.valtavia.core.mockServer
import com.valtavia.stubs.PartnerApiStub
import java.io.File
import kotlinx.coroutines.runBlocking
import mockwebserver3.MockResponse
import okhttp3.HttpUrl.Companion.toHttpUrl
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance

@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class DeviceLinkClientTest {

    private val api = PartnerApiStub(File("stubs/partner-api.json"))
    private val link = DeviceLinkClient(api.baseUrl.toHttpUrl())
    private val mac = "00:1A:2B:3C:4D:5E"
    private val device = DeviceInfo("desktop", "Teste", "1.0")

    @AfterAll
    fun stop() = api.close()

    /** The mock server answers every call with [response]; [block] gets a client pointed at it. */
    private fun <T> withAnswer(response: MockResponse, block: suspend (DeviceLinkClient) -> T): T =
        mockServer { response }.use { runBlocking { block(DeviceLinkClient(it.url("/"))) } }

    // ---- Jobs, against the partner-API stand-in ----

    @Test
    fun `registers, lists and acknowledges changes, and is refused access`() = runBlocking {
        // Registering again with the same MAC and key succeeds, even without a name; a different
        // key on that MAC is refused as MacTaken.
        assertEquals(RegisterResult.Ok, link.register(mac, "chave", "TV"))
        assertEquals(RegisterResult.Ok, link.register(mac, "chave", null))
        assertEquals(RegisterResult.MacTaken, link.register(mac, "outra", null))

        // changes returns null when it fails, hence the !!; the wrong key two lines below gives
        // that null.
        val changes = link.changes(mac, "chave")!!
        assertEquals(listOf("lista-casa", "lista-parceiro", "lista-antiga"), changes.map { it.id })
        assertEquals("Lista", (changes[1] as SiteChange.Upsert).name)
        assertNull(link.changes(mac, "outra"))
        assertTrue(link.acknowledge(mac, "chave", changes.take(1)))
        // This overload takes the list first; between the two calls all three changes are
        // acknowledged, so the next listing is empty.
        assertTrue(link.acknowledge(changes.drop(1), mac, "chave"))
        assertEquals(emptyList<SiteChange>(), link.changes(mac, "chave"))

        // The stub refuses access without giving a reason; a wrong key reads as UnknownDevice and
        // an unregistered MAC as QueryFailed.
        assertEquals(AccessResult.Denied(null), link.access(mac, "chave", listOf("PARCEIRO1"), device))
        assertEquals(AccessResult.UnknownDevice, link.access(mac, "outra", emptyList(), device))
        assertEquals(AccessResult.QueryFailed, link.access("00:00:00:00:00:00", "chave", emptyList(), device))
        // The overload with the device first gives null here, where the main form gives Denied,
        // and later null for a body that fails the query; UnknownDevice and Ok come through
        // unchanged.
        assertNull(link.access(device, listOf("PARCEIRO1"), mac, "chave"))
        assertEquals(AccessResult.UnknownDevice, link.access(null, emptyList(), "00:00:00:00:00:00", "chave"))
    }

    // ---- Rules and failures, against a mock server ----

    @Test
    fun `register fails on other statuses`() {
        // A 500 gives Failed.
        assertEquals(RegisterResult.Failed, withAnswer(MockResponse(code = 500)) { it.register(mac, "k", null) })
    }

    @Test
    fun `changes drop bad entries and fail on other statuses or bad JSON`() {
        // Only "a" and "f" survive: a blank id, version 0, an unknown op, an unknown kind and a
        // blank username each drop their entry.
        val body = """{"changes": [
            {"id": "a", "version": 1, "op": "upsert", "kind": "code", "code": "X", "username": "u"},
            {"id": " ", "version": 1, "op": "delete"}, {"id": "b", "version": 0, "op": "delete"},
            {"id": "c", "version": 1, "op": "rename"}, {"id": "d", "version": 1, "op": "upsert", "kind": "ftp", "username": "u"},
            {"id": "e", "version": 1, "op": "upsert", "kind": "url", "username": " "}, {"id": "f", "version": 2, "op": "delete"}]}"""
        // The upsert carries "Lista" even though the entry sent no such value, and the fields it
        // did not send stay null.
        assertEquals(
            listOf(SiteChange.Upsert("a", 1, "Lista", "code", null, "X", "u", null), SiteChange.Delete("f", 2)),
            withAnswer(MockResponse(body = body)) { it.changes(mac, "k") },
        )
        // A 204 and a changes field that is not an array both give null, not an empty list.
        assertNull(withAnswer(MockResponse(code = 204)) { it.changes(mac, "k") })
        assertNull(withAnswer(MockResponse(body = "{\"changes\": 3}")) { it.changes(mac, "k") })
    }

    @Test
    fun `acknowledge takes any 2xx, its overload only 200 and sends nothing for no changes`() {
        val changes = listOf(SiteChange.Delete("a", 1))
        assertTrue(withAnswer(MockResponse(code = 204)) { it.acknowledge(mac, "k", changes) })
        assertFalse(withAnswer(MockResponse(code = 204)) { it.acknowledge(changes, mac, "k") })
        mockServer { MockResponse(code = 500) }.use {
            // An empty list returns true without sending a request, even though this server would
            // answer 500.
            assertTrue(runBlocking { DeviceLinkClient(it.url("/")).acknowledge(emptyList(), mac, "k") })
            assertEquals(0, it.requestCount)
        }
    }

    @Test
    fun `access reads the granted info and its refusals`() {
        fun access(response: MockResponse) = withAnswer(response) { it.access(mac, "k", listOf("C"), device) }
        // Fractional seconds survive as milliseconds, an impossible month in licenseEndsAt leaves
        // that field null instead of failing the call, and "full" maps to PartnerIssue.Full.
        val granted = """{"access": "partner", "trialEndsAt": "2026-01-02T03:04:05.678Z", "licenseEndsAt": "2026-13-01T00:00:00Z", "partnerIssue": "full"}"""
        assertEquals(
            AccessResult.Ok(AccessInfo(Access.Partner, 1767323045678, null, PartnerIssue.Full)),
            access(MockResponse(body = granted)),
        )
        // An unknown partnerIssue also becomes null, and whole seconds convert to milliseconds
        // ending in 000.
        val license = """{"access": "license", "trialEndsAt": "2026-01-02T03:04:05Z", "licenseEndsAt": "2027-01-01T00:00:00Z", "partnerIssue": "x"}"""
        assertEquals(
            AccessResult.Ok(AccessInfo(Access.License, 1767323045000, 1798761600000, null)),
            access(MockResponse(body = license)),
        )
        // An unknown access kind, a trial without trialEndsAt, or a trialEndsAt that does not
        // parse each fails the whole query.
        assertEquals(AccessResult.QueryFailed, access(MockResponse(body = """{"access": "vip", "trialEndsAt": "2026-01-02T03:04:05Z"}""")))
        assertEquals(AccessResult.QueryFailed, access(MockResponse(body = """{"access": "trial"}""")))
        assertEquals(AccessResult.QueryFailed, access(MockResponse(body = """{"access": "trial", "trialEndsAt": "2026-13-02T03:04:05Z"}""")))
        // A 402 is a refusal that carries partnerIssue as raw text, or null when there is no body;
        // a 401 means the device is unknown.
        assertEquals(AccessResult.Denied("expired"), access(MockResponse(code = 402, body = """{"partnerIssue": "expired"}""")))
        assertEquals(AccessResult.Denied(null), access(MockResponse(code = 402)))
        assertEquals(AccessResult.UnknownDevice, access(MockResponse(code = 401)))

        val overload = withAnswer(MockResponse(body = license)) { it.access(null, emptyList(), mac, "k") }
        assertEquals(AccessResult.Ok(AccessInfo(Access.License, 1767323045000, 1798761600000, null)), overload)
        assertNull(withAnswer(MockResponse(body = """{"access": "vip"}""")) { it.access(device, emptyList(), mac, "k") })
    }
}
