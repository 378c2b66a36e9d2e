/*
 * Tests the panel response parsers directly on raw JSON text: login, series info, movie info and
 * the short guide. It covers odd roots, loosely typed fields, and fields that parse to nothing.
 */
package com.valtavia.core.xtream

import com.valtavia.core.catalog.EpgEntry
import com.valtavia.core.ok
import com.valtavia.core.catalog.MovieDetails
import java.util.Base64
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class ParsersTest {

    @Test
    fun `auth response refusals, statuses and bad roots`() {
        // A non-object root, a missing or non-object user_info, or auth 0 all read as a refused
        // login.
        for (body in listOf("[]", "{}", """{"user_info": {}}""", """{"user_info": []}""", """{"user_info": {"auth": "0"}}""")) {
            assertEquals(AuthResult.InvalidCredentials, AuthResponseParser.parse(body), body)
        }
        // A bare number or truncated JSON counts as an unreadable response instead.
        assertTrue(AuthResponseParser.parse("42") is AuthResult.InvalidResponse)
        assertTrue(AuthResponseParser.parse("""{"user_info": {"auth": 1""") is AuthResult.InvalidResponse)

        fun parse(status: String) = AuthResponseParser.parse("""{"user_info": {"auth": 1, "status": "$status", "exp_date": "0"}}""")
        // The status is trimmed and matched without regard to case; banned and disabled accounts
        // become failures, each with its own message.
        assertTrue(parse(" EXPIRED ") is AuthResult.AccountExpired)
        assertEquals("Esta lista foi bloqueada pelo servidor.", (parse("Banned") as AuthResult.Failure).message)
        assertEquals("Esta lista está desativada no servidor.", (parse("disabled") as AuthResult.Failure).message)
        // An unrecognized status still logs in and keeps the raw text, and exp_date "0" means
        // there is no expiry.
        val other = parse("Trial") as AuthResult.Success
        assertEquals(AccountStatus.Other("Trial"), other.account.status)
        assertNull(other.account.expiresAtEpochSeconds)
    }

    @Test
    fun `series info roots and episode layouts`() {
        // An empty root array gives no seasons, while an array of non-objects or broken JSON gives
        // an Error.
        assertEquals(emptyList<Any>(), ok(SeriesInfoParser.parse(1, "[]")).seasons)
        assertTrue(SeriesInfoParser.parse(1, "[1]") is ApiResult.Error)
        assertTrue(SeriesInfoParser.parse(1, "{oops") is ApiResult.Error)

        val byArray = ok(
            SeriesInfoParser.parse(
                1,
                """{"seasons": [{"season_number": 3, "name": "Season 2"}, {"season_number": 4, "name": "S04"}],
                    "episodes": [[{"id": "b", "season": 4, "episode_num": 1}], [{"id": "a", "season": "3", "episode_num": 2,
                    "info": {"duration": "1:02:03"}}, {"title": "sem id"}]]}""",
            ),
        )
        // "S04" on season 4 reads as no name, while "Season 2" on season 3 is kept.
        assertEquals(listOf(3 to "Season 2", 4 to null), byArray.seasons.map { it.number to it.name })
        // Episodes from the nested arrays are ordered by season, a season number given as a string
        // works, and an entry without an id is dropped.
        assertEquals(listOf("a", "b"), byArray.allEpisodes.map { it.id })
        // 1:02:03 is 3600 + 120 + 3 = 3723 seconds; a bare number or an all-zero duration gives
        // null.
        assertEquals(3723, byArray.allEpisodes[0].durationSeconds)
        assertNull(SeriesInfoParser.parseDuration("90"))
        assertNull(SeriesInfoParser.parseDuration("00:00"))
    }

    @Test
    fun `movie info without an info object and with one backdrop string`() {
        // An info array, or an array as the root, leaves every field at its default.
        assertEquals(MovieDetails(5), ok(VodInfoParser.parse(5, """{"info": [], "movie_data": {}}""")))
        assertEquals(MovieDetails(5), ok(VodInfoParser.parse(5, "[]")))
        // A single backdrop string becomes a one-item list, 01:30:00 gives 5400, and rating "0"
        // counts as missing.
        val details = ok(VodInfoParser.parse(5, """{"info": {"backdrop_path": "https://img/b.jpg", "duration": "01:30:00", "rating": "0"}}"""))
        assertEquals(listOf("https://img/b.jpg"), details.backdropUrls)
        assertEquals(5400, details.durationSeconds)
        assertNull(details.rating)
    }

    @Test
    fun `guide entries in Base64 or raw text, by stop or end time`() {
        fun b64(text: String) = Base64.getEncoder().encodeToString(text.toByteArray())
        // A title that is not Base64 stays as sent. stop_timestamp wins over end_timestamp,
        // entries with zero length or an empty title are dropped, and results are sorted by start.
        val body = """{"epg_listings": [
            {"title": "Raw title", "start_timestamp": "300", "end_timestamp": "400"},
            {"title": "${b64("Notícias")}", "description": "${b64("Hoje")}", "start_timestamp": "100", "stop_timestamp": "200", "end_timestamp": "900"},
            {"title": "${b64("Zero")}", "start_timestamp": "500", "stop_timestamp": "500"},
            {"title": "", "start_timestamp": "600", "stop_timestamp": "700"}
        ]}"""
        assertEquals(
            listOf(EpgEntry("Notícias", "Hoje", 100, 200), EpgEntry("Raw title", null, 300, 400)),
            ok(EpgParser.parse(body)),
        )
        assertEquals(emptyList<EpgEntry>(), ok(EpgParser.parse("{}")))
        // An object root without listings gives an empty guide, while a JSON string root gives an
        // Error.
        assertTrue(EpgParser.parse("\"texto\"") is ApiResult.Error)
    }
}
