/*
 * Starts the panel and partner stub servers from their JSON files on loopback, runs each public
 * job once in order, and prints each labelled result. The panel part parses a typed address into
 * credentials, logs in, tries servers in turn, and then loads the catalog, series, movie, guide
 * and playback URLs, all with those same credentials. The partner part resolves access codes and
 * drives the device-link calls against one MAC and key. The nested use blocks close both servers
 * when main returns or throws.
 */
package com.valtavia.example

import com.valtavia.core.catalog.AdultContent
import com.valtavia.core.partner.AccessCodeClient
import com.valtavia.core.partner.DeviceInfo
import com.valtavia.core.partner.DeviceLinkClient
import com.valtavia.core.partner.authenticateAny
import com.valtavia.core.xtream.ApiResult
import com.valtavia.core.xtream.AuthResult
import com.valtavia.core.xtream.ServerAddress
import com.valtavia.core.xtream.ServerAddressResult
import com.valtavia.core.xtream.StreamUrls
import com.valtavia.core.xtream.XtreamClient
import com.valtavia.core.xtream.XtreamCredentials
import com.valtavia.stubs.PartnerApiStub
import com.valtavia.stubs.XtreamPanelStub
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import kotlinx.coroutines.runBlocking
import okhttp3.HttpUrl.Companion.toHttpUrl

/**
 * The library's one example: starts both stand-ins in stubs/ on free loopback ports, then runs
 * each job once through the public API, as an app would, and prints what came back.
 */
fun main() = runBlocking {
    XtreamPanelStub(File("stubs/xtream-panel.json")).use { panel ->
        PartnerApiStub(File("stubs/partner-api.json")).use { partner ->
            xtreamJobs(panel.baseUrl)
            partnerJobs(partner.baseUrl.toHttpUrl())
        }
    }
}

private suspend fun xtreamJobs(panelUrl: String) {
    // The scheme is stripped from the stub's base URL, so the parser has to add it back; the
    // credentials ride in the query string, as a user would paste them.
    val typed = ServerAddress.parse("${panelUrl.removePrefix("http://")}get.php?username=ana&password=senha123")
    println("1 endereço: $typed")
    // This cast and the two !! below throw if parsing fails or drops a credential; here both are
    // present in the typed text.
    val address = typed as ServerAddressResult.Valid
    val credentials = XtreamCredentials(address.baseUrl, address.username!!, address.password!!)

    val client = XtreamClient()
    println("2 login: ${client.authenticate(credentials)}")
    val wrong = client.authenticate(credentials.copy(password = "errada")) as AuthResult.Failure
    println("2 senha errada: ${wrong.message}")

    // Binding port 0 on loopback and then closing the socket frees a port, so the first server in
    // the list refuses connections and authenticateAny moves on to the live one.
    val freePort = ServerSocket(0, 0, InetAddress.getLoopbackAddress()).use { it.localPort }
    val dead = "http://${InetAddress.getLoopbackAddress().hostAddress}:$freePort/".toHttpUrl()
    val attempt = client.authenticateAny(listOf(dead, address.baseUrl), "ana", "senha123")
    println("3 primeiro servidor que responde: ${attempt.server} -> ${attempt.result::class.simpleName}")

    // The callback fires as each section loads; the cast throws if the result is an Error.
    val catalog = (client.fetchCatalog(credentials, { println("4 seção carregada: $it") }) as ApiResult.Ok).value
    println("4 catálogo: ${catalog.live.items.size} canais, ${catalog.movies.items.size} filmes, ${catalog.series.items.size} séries")
    println("9 categorias adultas: ${AdultContent.adultCategoryIds(catalog)}")
    println("10 filmes por categoria: ${catalog.movies.countsByCategory { it.categoryIds }}")

    val series = (client.fetchSeriesInfo(credentials, 301) as ApiResult.Ok).value
    val first = series.allEpisodes.first()
    println("5 série: ${series.seasons.map { "${it.number} ${it.name ?: ""}".trim() }}, ${series.allEpisodes.size} episódios")
    println("5 depois de '${first.title}': ${series.episodeAfter(first.id)?.title}")
    println("6 filme: ${client.fetchVodInfo(credentials, 201)}")

    val guide = (client.fetchShortEpg(credentials, 101, 4) as ApiResult.Ok).value
    // isOnAirAt compares epoch seconds, so the millisecond clock is divided by 1000.
    val now = System.currentTimeMillis() / 1000
    println("7 guia: ${guide.map { it.title }}, no ar agora: ${guide.firstOrNull { it.isOnAirAt(now) }?.title}")

    println("8 ao vivo: ${StreamUrls.live(credentials, 101, "ts")}")
    println("8 filme: ${StreamUrls.movie(credentials, 201, "mkv")}")
    println("8 episódio: ${StreamUrls.episode(credentials, first.id, first.containerExtension)}")
}

private suspend fun partnerJobs(apiBase: okhttp3.HttpUrl) {
    val codes = AccessCodeClient(apiBase)
    // The code is normalized before lookup, so spacing and the hyphen here do not matter.
    println("12 código válido: ${codes.resolve("parceiro-1")}")
    // "ab" is too short to pass the format check.
    println("12 código malformado: ${codes.resolve("ab")}")
    println("12 código desconhecido: ${codes.resolve("NAOEXISTE")}")

    val link = DeviceLinkClient(apiBase)
    val mac = "00:1A:2B:3C:4D:5E"
    val key = "chave-do-aparelho"
    println("13 registro: ${link.register(mac, key, "Exemplo TV")}")
    // changes returns null when it fails; orEmpty turns that into an empty list, so acknowledge
    // still receives a list.
    val changes = link.changes(mac, key).orEmpty()
    println("14 mudanças: $changes")
    println("15 confirmação: ${link.acknowledge(mac, key, changes)}")
    // Acknowledged changes are no longer listed, so this second call comes back empty.
    println("14 mudanças depois: ${link.changes(mac, key)}")
    val device = DeviceInfo(platform = "desktop", model = "Exemplo", appVersion = "1.0")
    println("16 acesso: ${link.access(mac, key, listOf("PARCEIRO1"), device)}")
}
