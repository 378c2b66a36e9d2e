package com.valtavia.core.xtream

import com.valtavia.core.catalog.Catalog
import com.valtavia.core.catalog.CatalogSection
import com.valtavia.core.catalog.EpgEntry
import com.valtavia.core.catalog.MovieDetails
import com.valtavia.core.catalog.SeriesDetails
import java.io.IOException
import java.net.ConnectException
import java.net.NoRouteToHostException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.concurrent.TimeUnit
import javax.net.ssl.SSLException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext
import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.decodeFromStream
import okhttp3.HttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okio.BufferedSource
import okio.ByteString

/**
 * Cliente HTTP da API Xtream Codes (`player_api.php`).
 *
 * Toda a rede fica em [Dispatchers.IO]. Falhas de rede e de formato não vazam
 * como exceção: a autenticação retorna [AuthResult]; as demais chamadas, [ApiResult].
 */
class XtreamClient(private val http: OkHttpClient = defaultHttpClient()) {

    /**
     * coerceInputValues replaces a null or unknown enum in a non-null field with its default.
     * isLenient accepts loosely quoted values.
     */
    private val json = Json { ignoreUnknownKeys = true; isLenient = true; coerceInputValues = true }

    /**
     * Valida a conta. Em HTTP 2xx o corpo é interpretado por [AuthResponseParser].
     */
    suspend fun authenticate(credentials: XtreamCredentials): AuthResult = withContext(Dispatchers.IO) {
        // On failure, the AuthResult carried by the error is returned as the authentication
        // result.
        execute(request(apiUrl(credentials))) { response ->
            ApiResult.Ok(AuthResponseParser.parse(response.body.string()))
        }.let { (it as? ApiResult.Ok)?.value ?: (it as ApiResult.Error).failure }
    }

    /** Detalhe de uma série. */
    suspend fun fetchSeriesInfo(
        credentials: XtreamCredentials,
        seriesId: Long
    ): ApiResult<SeriesDetails> = withContext(Dispatchers.IO) {
        val url = apiUrl(credentials).newBuilder()
            .addQueryParameter("action", "get_series_info")
            .addQueryParameter("series_id", seriesId.toString())
            .build()
        execute(request(url)) { response ->
            SeriesInfoParser.parse(seriesId, response.body.string())
        }
    }

    /** Detalhe de um filme. */
    suspend fun fetchVodInfo(
        credentials: XtreamCredentials,
        streamId: Long
    ): ApiResult<MovieDetails> = withContext(Dispatchers.IO) {
        val url = apiUrl(credentials).newBuilder()
            .addQueryParameter("action", "get_vod_info")
            .addQueryParameter("vod_id", streamId.toString())
            .build()
        execute(request(url)) { response ->
            VodInfoParser.parse(streamId, response.body.string())
        }
    }

    /**
     * Programação recente e próxima de um canal (`get_short_epg`).
     */
    suspend fun fetchShortEpg(
        credentials: XtreamCredentials,
        streamId: Long,
        limit: Int = 4
    ): ApiResult<List<EpgEntry>> = withContext(Dispatchers.IO) {
        val url = apiUrl(credentials).newBuilder()
            .addQueryParameter("action", "get_short_epg")
            .addQueryParameter("stream_id", streamId.toString())
            .addQueryParameter("limit", limit.toString())
            .build()
        execute(request(url)) { response ->
            EpgParser.parse(response.body.string())
        }
    }

    /**
     * Carrega o catálogo inteiro. As três seções
     * (`get_live_streams`, `get_vod_streams`, `get_series`) rodam em paralelo;
     * se alguma falhar, o resultado é o primeiro erro (ao vivo, filmes, séries).
     *
     * [onPartLoaded] é chamado conforme cada seção chega com sucesso, para a tela
     * liberar o que já está pronto enquanto o resto ainda baixa.
     */
    suspend fun fetchCatalog(
        credentials: XtreamCredentials,
        onPartLoaded: (CatalogPart) -> Unit = {},
        nowMillis: () -> Long = System::currentTimeMillis
    ): ApiResult<Catalog> = coroutineScope {
        val live = async {
            // onPartLoaded runs in the caller's context, not IO, since only fetchList switches
            // dispatchers. The three sections may invoke it concurrently.
            section(credentials, "get_live_categories", "get_live_streams", LiveStreamDto.serializer()) { it.toModel() }
                .also { if (it is ApiResult.Ok) onPartLoaded(CatalogPart.Live) }
        }
        val vod = async {
            section(credentials, "get_vod_categories", "get_vod_streams", VodStreamDto.serializer()) { it.toModel() }
                .also { if (it is ApiResult.Ok) onPartLoaded(CatalogPart.Movies) }
        }
        val series = async {
            section(credentials, "get_series_categories", "get_series", SeriesDto.serializer()) { it.toModel() }
                .also { if (it is ApiResult.Ok) onPartLoaded(CatalogPart.Series) }
        }
        // All three sections are awaited before any check, so one failure does not cancel the
        // others, and successful parts still reach onPartLoaded.
        val liveResult = live.await()
        val vodResult = vod.await()
        val seriesResult = series.await()

        // List order picks the reported error: live, then movies, then series, whatever order they
        // finished in.
        val firstFailure = listOf(liveResult, vodResult, seriesResult).firstOrNull { it is ApiResult.Error }
        if (firstFailure is ApiResult.Error) return@coroutineScope firstFailure

        ApiResult.Ok(
            Catalog(
                live = (liveResult as ApiResult.Ok).value,
                movies = (vodResult as ApiResult.Ok).value,
                series = (seriesResult as ApiResult.Ok).value,
                fetchedAtMillis = nowMillis()
            )
        )
    }

    /** Uma seção: categorias (nomes) + itens (tolerantes a linha inválida). */
    private suspend fun <D, M> section(
        credentials: XtreamCredentials,
        categoriesAction: String,
        itemsAction: String,
        itemSerializer: KSerializer<D>,
        toModel: (D) -> M?
    ): ApiResult<CatalogSection<M>> {
        // Categories load before items. A categories failure returns at once and the items are
        // never requested.
        val categories = when (val r = fetchList(credentials, categoriesAction, CategoryDto.serializer())) {
            is ApiResult.Error -> return r
            is ApiResult.Ok -> r.value
        }
        val items = when (val r = fetchList(credentials, itemsAction, itemSerializer)) {
            is ApiResult.Error -> return r
            is ApiResult.Ok -> r.value
        }

        val models = ArrayList<M>(items.items.size)
        // The count starts with rows the tolerant decoder already dropped and adds rows that
        // toModel rejects.
        var skipped = items.skipped
        for (dto in items.items) {
            val model = toModel(dto)
            if (model != null) models.add(model) else skipped++
        }

        // Categories with no model are dropped without counting as skipped. With duplicate ids,
        // the first one is kept.
        val categoryModels = categories.items
            .mapNotNull { it.toModel() }
            .distinctBy { it.id }

        return ApiResult.Ok(
            CatalogSection(
                categories = categoryModels,
                items = models,
                skippedItems = skipped
            )
        )
    }

    /**
     * Baixa e decodifica uma lista, linha a linha.
     *
     * Falha de acesso, HTTP ou de transporte vira [ApiResult.Error].
     */
    internal suspend fun <T> fetchList(
        credentials: XtreamCredentials,
        action: String,
        itemSerializer: KSerializer<T>
    ): ApiResult<TolerantList<T>> = withContext(Dispatchers.IO) {
        val url = apiUrl(credentials).newBuilder()
            .addQueryParameter("action", action)
            .build()
        execute(request(url)) { response ->
            // O formato é decidido pelo primeiro caractere não-branco; a lista é lida em fluxo.
            val source = response.body.source()
            // The BOM has to go before peeking, or the first byte would be 0xEF and the body would
            // fall into the unexpected-response branch.
            skipUtf8Bom(source)
            when (firstNonWhitespace(source)) {
                // An empty or whitespace-only body is an empty list with zero skipped rows, not an
                // error.
                null -> ApiResult.Ok(TolerantList(emptyList(), skipped = 0))

                '[' -> ApiResult.Ok(json.decodeFromStream(TolerantListSerializer(itemSerializer), source.inputStream()))

                '{' -> {
                    // An object body is read whole into memory, because it is parsed as text
                    // rather than streamed.
                    val text = source.readUtf8()
                    when {
                        text.isBlank() || text.trim() == "{}" -> ApiResult.Ok(TolerantList(emptyList(), 0))
                        // An object that AuthResponseParser reads as invalid credentials is
                        // reported as that, not as a format error.
                        AuthResponseParser.parse(text) == AuthResult.InvalidCredentials ->
                            ApiResult.Error(AuthResult.InvalidCredentials)
                        else -> ApiResult.Error(AuthResult.InvalidResponse("Objeto no lugar de lista em $action"))
                    }
                }

                else -> ApiResult.Error(AuthResult.InvalidResponse("Resposta inesperada em $action"))
            }
        }
    }

    private fun request(url: HttpUrl): Request =
        Request.Builder()
            .url(url)
            .header("User-Agent", USER_AGENT)
            .header("Accept", "application/json")
            .get()
            .build()

    /**
     * Executa a chamada e classifica qualquer falha de HTTP ou de transporte em um
     * [AuthResult.Failure]. Em sucesso entrega a resposta a [onSuccess].
     */
    private fun <T> execute(request: Request, onSuccess: (Response) -> ApiResult<T>): ApiResult<T> =
        try {
            // use() closes the response on return, so onSuccess must read the body before it
            // returns.
            http.newCall(request).execute().use { response ->
                when {
                    // SerializationException extends IllegalArgumentException, so it must be
                    // caught first to keep its own branch. Either way the message is capped at 160
                    // characters.
                    response.code in 200..299 -> try {
                        onSuccess(response)
                    } catch (error: SerializationException) {
                        // Server responded, but not in JSON
                        ApiResult.Error(AuthResult.InvalidResponse(error.message?.take(160) ?: "JSON inválido"))
                    } catch (error: IllegalArgumentException) {
                        ApiResult.Error(AuthResult.InvalidResponse(error.message?.take(160) ?: "JSON inválido"))
                    }
                    // 401 and 403 both mean the account was refused.
                    response.code == 401 || response.code == 403 ->
                        ApiResult.Error(AuthResult.InvalidCredentials)
                    // A 404 means the server has no player_api.php at this address.
                    response.code == 404 -> ApiResult.Error(AuthResult.NotAnXtreamServer)
                    else -> ApiResult.Error(AuthResult.HttpError(response.code))
                }
            }
        } catch (error: UnknownHostException) {
            ApiResult.Error(AuthResult.HostNotFound)
        } catch (error: SocketTimeoutException) {
            ApiResult.Error(AuthResult.Timeout)
        } catch (error: ConnectException) {
            ApiResult.Error(AuthResult.Unreachable)
        } catch (error: NoRouteToHostException) {
            ApiResult.Error(AuthResult.Unreachable)
        } catch (error: SSLException) {
            ApiResult.Error(AuthResult.SecureConnectionFailed)
        } catch (error: IOException) {
            // Any other transport failure
            ApiResult.Error(AuthResult.NetworkError("${error.javaClass.simpleName}: ${error.message.orEmpty()}"))
        }

    companion object {
        private const val USER_AGENT = "ValtaVia/1.0"

        /**
         * BOM UTF-8 que pode vir antes do JSON; é pulado antes de inspecionar o corpo.
         */
        private val UTF8_BOM = ByteString.of(0xEF.toByte(), 0xBB.toByte(), 0xBF.toByte())

        /**
         * Credentials travel as percent-encoded query parameters, so they are part of every
         * request URL.
         */
        fun apiUrl(credentials: XtreamCredentials): HttpUrl = credentials.server.newBuilder()
            .addPathSegment("player_api.php")
            .addQueryParameter("username", credentials.username)
            .addQueryParameter("password", credentials.password)
            .build()

        /**
         * readTimeout limits each read and callTimeout limits the whole call, including streaming
         * a large list. Redirects are followed, including ones between http and https.
         */
        fun defaultHttpClient(): OkHttpClient =
            OkHttpClient.Builder()
                .connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(60, TimeUnit.SECONDS)
                .callTimeout(5, TimeUnit.MINUTES)
                .followRedirects(true)
                .followSslRedirects(true)
                .build()

        /** Avança o BOM, se houver (não avança nada em corpo comum). */
        private fun skipUtf8Bom(source: BufferedSource) {
            // This matches only when all three bytes are at the head, so a body shorter than three
            // bytes or one without a BOM is left untouched.
            if (source.rangeEquals(0, UTF8_BOM)) source.skip(UTF8_BOM.size.toLong())
        }

        /** Primeiro caractere não-branco SEM consumi-lo, ou null se o corpo é só espaço. */
        private fun firstNonWhitespace(source: BufferedSource): Char? {
            // The scan runs on a peek, so nothing is consumed and the '[' branch still decodes
            // from the opening bracket.
            val peek = source.peek()
            while (!peek.exhausted()) {
                // Masking gives the unsigned byte value: byte -17 becomes 0xEF (239) instead of a
                // negative int.
                val byte = peek.readByte().toInt() and 0xFF
                val char = byte.toChar()
                if (!char.isWhitespace()) return char
            }
            return null
        }
    }
}
