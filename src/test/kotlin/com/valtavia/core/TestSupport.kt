/*
 * Shared test helpers: a started MockWebServer, a loopback URL that refuses connections, and an
 * unwrapper for Ok results.
 */
package com.valtavia.core

import com.valtavia.core.xtream.ApiResult
import java.net.InetAddress
import java.net.ServerSocket
import mockwebserver3.Dispatcher
import mockwebserver3.MockResponse
import mockwebserver3.MockWebServer
import mockwebserver3.RecordedRequest
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl

/** A started mock server that answers every request with [answer]. */
internal fun mockServer(answer: (RecordedRequest) -> MockResponse): MockWebServer = MockWebServer().apply {
    // A dispatcher, rather than queued responses, lets answer look at each request and reply to
    // each call.
    dispatcher = object : Dispatcher() {
        override fun dispatch(request: RecordedRequest) = answer(request)
    }
    // The server is started before it is returned, so callers can call url() at once; they must
    // close it, as the tests do with use.
    start()
}

/** A loopback address where nothing listens. */
internal fun deadUrl(): HttpUrl = ServerSocket(0, 0, InetAddress.getLoopbackAddress()).use {
    "http://${InetAddress.getLoopbackAddress().hostAddress}:${it.localPort}/".toHttpUrl()
}

/** The value of a result that must be Ok. */
internal fun <T> ok(result: ApiResult<T>): T = (result as ApiResult.Ok).value
