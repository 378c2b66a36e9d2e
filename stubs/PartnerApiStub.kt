/*
 * Routes each request by its path segments. Registration uses putIfAbsent, so a MAC that registers
 * again with the same key gets 200 and one with a different key gets 409. Device calls need an
 * X-Device-Key header equal to the registered key, or they get 401. The changes listed for a MAC
 * skip every (MAC, id, version) triple already acknowledged, and a change without a version counts
 * as version 0.
 */
package com.valtavia.stubs

import com.sun.net.httpserver.HttpExchange
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/**
 * Stand-in for the partner API, for the tests and the example only. Devices register in memory;
 * access codes and the site changes per MAC come from [dataFile] (see stubs/partner-api.json), and
 * acknowledged (id, version) pairs stop being listed. The access call is the licence check: this
 * stand-in always refuses it and never grants access.
 */
internal class PartnerApiStub(dataFile: File, port: Int = 0) : StubServer(port) {

    private val data = readJsonObject(dataFile)
    private val devices = ConcurrentHashMap<String, String>()
    private val acknowledged = ConcurrentHashMap.newKeySet<Triple<String, String, Int>>()

    override fun handle(exchange: HttpExchange): Pair<Int, JsonElement?> {
        val path = exchange.requestURI.path.split('/').filter { it.isNotEmpty() }
        val post = exchange.requestMethod == "POST"
        return when {
            path == listOf("v1", "devices") && post -> register(exchange.jsonBody())
            path.size == 3 && path[0] == "v1" && path[1] == "codes" && !post -> code(path[2])
            path.size == 4 && path[0] == "v1" && path[1] == "devices" -> {
                val mac = path[2]
                when (devices[mac]) {
                    null -> 404 to null
                    exchange.requestHeaders.getFirst("X-Device-Key") -> when {
                        path[3] == "changes" && !post -> 200 to changes(mac)
                        path[3] == "ack" && post -> acknowledge(mac, exchange.jsonBody())
                        // The licence check: always refused.
                        path[3] == "access" && post -> 402 to buildJsonObject { put("access", "expired") }
                        else -> 404 to null
                    }
                    else -> 401 to null
                }
            }
            else -> 404 to null
        }
    }

    private fun register(body: JsonObject): Pair<Int, JsonElement?> {
        val mac = body.getValue("mac").jsonPrimitive.content
        val key = body.getValue("key").jsonPrimitive.content
        return when (devices.putIfAbsent(mac, key)) {
            null -> 201 to null
            key -> 200 to null
            else -> 409 to null
        }
    }

    private fun code(code: String): Pair<Int, JsonElement?> {
        val partner = data.getValue("codes").jsonArray.map { it.jsonObject }
            .firstOrNull { it.getValue("code").jsonPrimitive.content == code } ?: return 404 to null
        if (!partner.getValue("active").jsonPrimitive.boolean) return 410 to null
        return 200 to JsonObject(partner - "active")
    }

    private fun changes(mac: String) = buildJsonObject {
        val pending = data.getValue("changes").jsonObject[mac]?.jsonArray.orEmpty().filter {
            Triple(mac, it.text("id"), it.jsonObject["version"]?.jsonPrimitive?.int ?: 0) !in acknowledged
        }
        put("changes", JsonArray(pending))
    }

    private fun acknowledge(mac: String, body: JsonObject): Pair<Int, JsonElement?> {
        body.getValue("items").jsonArray.forEach {
            acknowledged += Triple(mac, it.text("id"), it.jsonObject.getValue("version").jsonPrimitive.int)
        }
        return 200 to null
    }
}
