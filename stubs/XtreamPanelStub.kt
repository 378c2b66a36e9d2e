/*
 * Every call looks the account up again from the username and password in the query. An exp_date
 * from 1 to now - 1 marks the account Expired, so 0 never expires. Without an action, the login
 * answer carries auth 1 and the status even when the account isn't active, while other actions
 * need Active. An unknown action gets 400.
 */
package com.valtavia.stubs

import com.sun.net.httpserver.HttpExchange
import java.io.File
import java.util.Base64
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import kotlinx.serialization.json.put

/**
 * Stand-in for an Xtream Codes panel (`{base}/player_api.php`), for the tests and the example only.
 * It serves the accounts, catalog, details and guide of [dataFile] (see stubs/xtream-panel.json),
 * checks the account on every call and answers only the actions the library calls. A wrong or
 * unknown account, or one that isn't active, gets a refused login for every action.
 */
internal class XtreamPanelStub(
    dataFile: File,
    port: Int = 0,
    private val nowSeconds: () -> Long = { System.currentTimeMillis() / 1000 },
) : StubServer(port) {

    private val data = readJsonObject(dataFile)

    override fun handle(exchange: HttpExchange): Pair<Int, JsonElement?> {
        if (exchange.requestURI.path != "/player_api.php") return 404 to null
        val query = exchange.query()
        val account = data.getValue("accounts").jsonArray.map { it.jsonObject }.firstOrNull {
            it.text("username") == query["username"] && it.text("password") == query["password"]
        }
        val refused = buildJsonObject { put("user_info", buildJsonObject { put("auth", 0) }) }
        if (account == null) return 200 to refused
        val now = nowSeconds()
        val expDate = account.getValue("exp_date").jsonPrimitive.long
        val status = if (expDate in 1 until now) "Expired" else account.text("status")
        val action = query["action"] ?: return 200 to login(account, status, now)
        if (status != "Active") return 200 to refused
        return 200 to when (action) {
            "get_live_categories" -> data.getValue("live_categories")
            "get_live_streams" -> data.getValue("live_streams")
            "get_vod_categories" -> data.getValue("vod_categories")
            "get_vod_streams" -> data.getValue("vod_streams")
            "get_series_categories" -> data.getValue("series_categories")
            "get_series" -> data.getValue("series")
            "get_series_info" -> data.getValue("series_info").jsonObject[query["series_id"]] ?: JsonArray(emptyList())
            "get_vod_info" -> data.getValue("vod_info").jsonObject[query["vod_id"]] ?: JsonArray(emptyList())
            "get_short_epg" -> shortEpg(query["stream_id"], query["limit"]?.toIntOrNull() ?: 4, now)
            else -> return 400 to null
        }
    }

    private fun login(account: JsonObject, status: String, now: Long) = buildJsonObject {
        put("user_info", buildJsonObject {
            put("username", account.text("username"))
            put("password", account.text("password"))
            put("message", account["message"] ?: JsonPrimitive(""))
            put("auth", 1)
            put("status", status)
            put("exp_date", account.text("exp_date"))
            put("is_trial", account.text("is_trial"))
            put("active_cons", "0")
            put("created_at", account.text("created_at"))
            put("max_connections", account.text("max_connections"))
            put("allowed_output_formats", buildJsonArray { add(JsonPrimitive("m3u8")); add(JsonPrimitive("ts")) })
        })
        put("server_info", buildJsonObject {
            put("url", "127.0.0.1")
            put("port", port.toString())
            put("https_port", "")
            put("server_protocol", "http")
            put("timezone", "America/Sao_Paulo")
            put("timestamp_now", now)
        })
    }

    /**
     * The channel's programmes, laid end to end from the start of the current hour, at most
     * [limit] of them, with title and description in Base64 as panels send them.
     */
    private fun shortEpg(streamId: String?, limit: Int, now: Long): JsonObject {
        // This rounds now down to the hour: at 7300 the start is 7200, so programmes of 30 and 45
        // minutes run 7200 to 9000 and 9000 to 11700.
        var start = now - now % 3600
        val programmes = data.getValue("epg").jsonObject[streamId]?.jsonArray.orEmpty()
        return buildJsonObject {
            put("epg_listings", buildJsonArray {
                programmes.take(limit).map { it.jsonObject }.forEach { programme ->
                    val stop = start + programme.getValue("minutes").jsonPrimitive.long * 60
                    add(buildJsonObject {
                        put("title", base64(programme.text("title")))
                        put("description", base64(programme.text("description")))
                        put("start_timestamp", start.toString())
                        put("stop_timestamp", stop.toString())
                    })
                    start = stop
                }
            })
        }
    }

    private fun base64(text: String) = Base64.getEncoder().encodeToString(text.toByteArray())
}
