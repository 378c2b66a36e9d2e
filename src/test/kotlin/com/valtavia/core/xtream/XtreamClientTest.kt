/*
 * Tests the panel client end to end. Against the panel stub it covers login, trying servers in
 * turn, and the catalog, series, movie and guide fetches; against mock servers it covers status
 * mapping, tolerance of odd bodies, and which error wins. Each mock case starts its own server and
 * copies the fixture credentials with only the server changed.
 */
package com.valtavia.core.xtream

import com.valtavia.core.catalog.Catalog
import com.valtavia.core.catalog.CatalogSection
import com.valtavia.core.catalog.Category
import com.valtavia.core.catalog.LiveChannel
import com.valtavia.core.deadUrl
import com.valtavia.core.mockServer
import com.valtavia.core.ok
import com.valtavia.core.partner.authenticateAny
import com.valtavia.stubs.XtreamPanelStub
import java.io.File
import java.util.Collections
import kotlinx.coroutines.runBlocking
import mockwebserver3.MockResponse
import okhttp3.HttpUrl.Companion.toHttpUrl
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance
import org.junit.jupiter.api.assertThrows

@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class XtreamClientTest {

    private val panel = XtreamPanelStub(File("stubs/xtream-panel.json"))
    private val client = XtreamClient()
    private val ana = XtreamCredentials(panel.baseUrl.toHttpUrl(), "ana", "senha123")

    @AfterAll
    fun stop() = panel.close()

    // ---- Jobs, against the panel stand-in ----

    @Test
    fun `logs in and refuses a wrong password`() = runBlocking {
        val success = client.authenticate(ana) as AuthResult.Success
        assertEquals(AccountStatus.Active, success.account.status)
        // The stub's expiry comes back as epoch seconds.
        assertEquals(4102444800, success.account.expiresAtEpochSeconds)
        assertEquals(AuthResult.InvalidCredentials, client.authenticate(ana.copy(password = "x")))
    }

    @Test
    fun `authenticateAny moves past a dead server and stops at an account failure`() = runBlocking {
        val dead = deadUrl()
        // With dead hosts before and after the live one, the walk stops at the first server that
        // answers.
        val attempt = client.authenticateAny(listOf(dead, ana.server, dead), "ana", "senha123")
        assertEquals(ana.server, attempt.server)
        assertTrue(attempt.result is AuthResult.Success)

        // An expired account still answers, so the walk stops there instead of trying the dead
        // host; in these cases only unreachable servers are skipped.
        val expired = client.authenticateAny(listOf(ana.server, dead), "bruno", "vencida")
        assertEquals(ana.server, expired.server)
        assertTrue(expired.result is AuthResult.AccountExpired)

        val none = client.authenticateAny(listOf(dead), "ana", "senha123")
        assertEquals(AuthResult.Unreachable, none.result)
        // An empty server list is rejected with IllegalArgumentException.
        assertThrows<IllegalArgumentException> { client.authenticateAny(emptyList(), "ana", "senha123") }
        // The body must end in Unit; otherwise runBlocking would return the exception from
        // assertThrows, and JUnit would not run a method that returns a value as a test.
        Unit
    }

    @Test
    fun `loads the catalog from the panel`() = runBlocking {
        // The section callback appends through a synchronized list, so appends stay consistent if
        // sections report from different threads; the check compares sets, so order and repeats
        // are not asserted.
        val parts = Collections.synchronizedList(mutableListOf<CatalogPart>())
        val catalog = ok(client.fetchCatalog(ana, { parts += it }))
        assertEquals(CatalogPart.entries.toSet(), parts.toSet())
        // Items keep the order the stub gives them.
        assertEquals(listOf(101L, 102L, 103L), catalog.live.items.map { it.streamId })
        assertEquals(listOf("Rota de Fuga (2013)", "Corrida Final", "Noite Quente"), catalog.movies.items.map { it.name })
        assertEquals(listOf(301L, 302L, 303L), catalog.series.items.map { it.seriesId })
        assertEquals(listOf("20", "21"), catalog.series.categories.map { it.id })
        val movie = catalog.movies.items[1]
        // The second movie's rating and year come from its stub fields, since its name has no year
        // suffix.
        assertEquals(8.4, movie.rating)
        assertEquals(2021, movie.year)
    }

    @Test
    fun `fetches series details with sorted seasons and the next episode`() = runBlocking {
        val details = ok(client.fetchSeriesInfo(ana, 301))
        // Seasons come back sorted, with season 1 unnamed, and durations are in seconds.
        assertEquals(listOf(1 to null, 2 to "Especiais"), details.seasons.map { it.number to it.name })
        assertEquals(listOf("3011", "3012", "3021"), details.allEpisodes.map { it.id })
        assertEquals(listOf(2700, 2650, 3720), details.allEpisodes.map { it.durationSeconds })
        // The episode after the last one in season 1 is the first one in season 2.
        assertEquals("3021", details.episodeAfter("3012")?.id)
        // An unknown series id gives Ok with no seasons, not an Error.
        assertEquals(emptyList<Any>(), ok(client.fetchSeriesInfo(ana, 999)).seasons)
    }

    @Test
    fun `fetches movie details`() = runBlocking {
        val details = ok(client.fetchVodInfo(ana, 201))
        assertEquals("Ação", details.genre)
        assertEquals(6900, details.durationSeconds)
        assertEquals(listOf("http://img.example/201-b.jpg"), details.backdropUrls)
        assertEquals("rota2013", details.trailerYoutubeId)
    }

    @Test
    fun `fetches the channel guide with decoded titles`() = runBlocking {
        // The limit caps the guide at two entries; the title and description come back decoded,
        // and the two programmes abut.
        val guide = ok(client.fetchShortEpg(ana, 101, limit = 2))
        assertEquals(listOf("Jornal da Manhã", "Debate"), guide.map { it.title })
        assertEquals("As notícias do dia.", guide[0].description)
        assertEquals(guide[0].endEpochSeconds, guide[1].startEpochSeconds)
    }

    // ---- Failures and list bodies, against a mock server ----

    @Test
    fun `maps HTTP statuses, bad bodies and a refused connection`() = runBlocking {
        // 401 and 403 read as refused credentials, 404 as a server that is not a panel, and other
        // statuses carry their code.
        val cases = listOf(
            MockResponse(code = 401) to AuthResult.InvalidCredentials,
            MockResponse(code = 403) to AuthResult.InvalidCredentials,
            MockResponse(code = 404) to AuthResult.NotAnXtreamServer,
            MockResponse(code = 503) to AuthResult.HttpError(503),
        )
        for ((response, expected) in cases) {
            mockServer { response }.use { assertEquals(expected, client.authenticate(ana.copy(server = it.url("/")))) }
        }
        // A truncated body is an unreadable response, and a refused connection is Unreachable.
        mockServer { MockResponse(body = """{"user_info": """) }.use {
            assertTrue(client.authenticate(ana.copy(server = it.url("/"))) is AuthResult.InvalidResponse)
        }
        assertEquals(AuthResult.Unreachable, client.authenticate(ana.copy(server = deadUrl())))
    }

    @Test
    fun `reads a BOM and blank bodies and counts rows that don't map`() = runBlocking {
        // Each request is answered according to its action parameter. A byte-order mark followed
        // by spaces still parses, and rows without an id, or that are not objects, are dropped.
        val bodies = mapOf(
            "get_live_categories" to "\uFEFF [{\"category_id\": \"1\", \"category_name\": \"Notícias\"}, {\"category_name\": \"sem id\"}]",
            "get_live_streams" to """[{"stream_id": 7, "name": "A"}, {"name": "sem id"}, "lixo"]""",
            "get_vod_categories" to "",
            "get_vod_streams" to "  \n",
            "get_series_categories" to "{}",
            "get_series" to "[]",
        )
        mockServer { MockResponse(body = bodies.getValue(it.url.queryParameter("action")!!)) }.use {
            // The injected clock makes fetchedAtMillis 5, so the whole catalog can be compared by
            // equality.
            val catalog = ok(client.fetchCatalog(ana.copy(server = it.url("/")), nowMillis = { 5 }))
            // skippedItems counts the two dropped stream rows but not the dropped category; empty,
            // blank or {} bodies give empty sections.
            val live = CatalogSection(listOf(Category("1", "Notícias")), listOf(LiveChannel(7, "A")), skippedItems = 2)
            assertEquals(Catalog(live, CatalogSection(emptyList(), emptyList()), CatalogSection(emptyList(), emptyList()), 5), catalog)
        }
    }

    @Test
    fun `an object for a list is a refused login or a bad response, and live, movies, series order picks the error`() = runBlocking {
        val bodies = mapOf(
            "get_live_categories" to "[]",
            "get_live_streams" to "[]",
            "get_vod_categories" to """{"user_info": {"auth": 1, "status": "Active"}}""",
            "get_series_categories" to """{"user_info": {"auth": 0}}""",
        )
        mockServer { MockResponse(body = bodies.getValue(it.url.queryParameter("action")!!)) }.use {
            val parts = Collections.synchronizedList(mutableListOf<CatalogPart>())
            val result = client.fetchCatalog(ana.copy(server = it.url("/")), { parts += it })
            // The movies' object with auth 1 is an unreadable response, and it wins over the
            // series' refused login because errors are taken in live, movies, series order.
            assertTrue((result as ApiResult.Error).failure is AuthResult.InvalidResponse)
            // Only the live section reports as loaded before the error.
            assertEquals(listOf(CatalogPart.Live), parts)
            // fetchList on its own maps an object with auth 0 to refused credentials.
            assertEquals(
                ApiResult.Error(AuthResult.InvalidCredentials),
                client.fetchList(ana.copy(server = it.url("/")), "get_series_categories", CategoryDto.serializer()),
            )
        }
    }
}
