/*
 * Every path goes through one context that calls the subclass's handle and turns any exception it
 * throws into 400 with no body. An empty body is sent with length -1, so the JDK sends no body at
 * all.
 */
package com.valtavia.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Small HTTP helpers shared by the stand-ins in stubs/ (test and example code, never the library):
 * a JDK HttpServer on 127.0.0.1 and plain JSON answers.
 */
internal abstract class StubServer(port: Int) : AutoCloseable {

    private val server: HttpServer =
        HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0).apply {
            createContext("/") { exchange ->
                exchange.use {
                    val (code, body) = try {
                        handle(it)
                    } catch (e: Exception) {
                        400 to null
                    }
                    val bytes = body?.toString()?.toByteArray() ?: ByteArray(0)
                    it.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
                    it.sendResponseHeaders(code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
                    if (bytes.isNotEmpty()) it.responseBody.write(bytes)
                }
            }
            start()
        }

    /** The port this stand-in listens on, and its base URL, ending with "/". */
    val port: Int get() = server.address.port
    val baseUrl: String get() = "http://${server.address.address.hostAddress}:$port/"

    /** The status and JSON body (null for none) that answer [exchange]. */
    protected abstract fun handle(exchange: HttpExchange): Pair<Int, JsonElement?>

    override fun close() = server.stop(0)
}

internal fun readJsonObject(file: File): JsonObject = Json.parseToJsonElement(file.readText()) as JsonObject

/** The text of the [key] field of this JSON object, or "" without it. */
internal fun JsonElement.text(key: String): String = jsonObject[key]?.jsonPrimitive?.content.orEmpty()

internal fun HttpExchange.query(): Map<String, String> =
    requestURI.rawQuery.orEmpty().split('&').filter { it.isNotEmpty() }.associate {
        val name = it.substringBefore('=')
        val value = it.substringAfter('=', "")
        URLDecoder.decode(name, Charsets.UTF_8) to URLDecoder.decode(value, Charsets.UTF_8)
    }

internal fun HttpExchange.jsonBody(): JsonObject = Json.parseToJsonElement(requestBody.readBytes().decodeToString()) as JsonObject
