/*
 * Checks the catalog model on one hand-built catalog: adult-category detection, per-category
 * counts, the cache codec's round trip and its rejection cases, episode succession, and guide
 * timing.
 */
package com.valtavia.core.catalog

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class CatalogTest {

    private val catalog = Catalog(
        live = CatalogSection(
            listOf(Category("1", "Notícias"), Category("2", "Canais +18")),
            listOf(LiveChannel(10, "A", categoryIds = listOf("1")), LiveChannel(11, "B", categoryIds = listOf("1", "2"))),
        ),
        movies = CatalogSection(
            listOf(Category("3", "Filmes"), Category("4", "Eróticos")),
            listOf(Movie(20, "Filme", rating = 7.5, categoryIds = listOf("3"), containerExtension = "mkv")),
            skippedItems = 1,
        ),
        series = CatalogSection(
            listOf(Category("5", "HOT TV"), Category("6", "Séries")),
            listOf(Series(30, "Série", backdropUrls = listOf("http://img/1.jpg"), categoryIds = listOf("6"))),
        ),
        fetchedAtMillis = 1_700_000_000_000,
    )

    @Test
    fun `adult categories by whole words and the 18 and hot patterns`() {
        // Across all three sections, categories 2, 4 and 5 match by name, while 1, 3 and 6 do not.
        assertEquals(setOf("2", "4", "5"), AdultContent.adultCategoryIds(catalog))
        for (name in listOf("EU XXX ADULTO", "[18] Filmes", "Filmes 18+", "+ 18 Canais", "Hot Club", "Playboy")) {
            assertTrue(AdultContent.isAdultCategory(name), name)
        }
        // Near misses must fail: the pattern letters inside a longer word, "hot" inside "Hotel",
        // and 18 joined to other digits.
        for (name in listOf("macaxxxxx", "Adultera", "+180 Canais", "118+", "Hotel TV", "Filmes 2018")) {
            assertFalse(AdultContent.isAdultCategory(name), name)
        }
    }

    @Test
    fun `counts items per category`() {
        // Channel B sits in both categories, so category 1 counts two items and category 2 counts
        // one.
        assertEquals(mapOf("1" to 2, "2" to 1), catalog.live.countsByCategory { it.categoryIds })
        assertEquals(emptyMap<String, Int>(), CatalogSection<Movie>(emptyList(), emptyList()).countsByCategory { it.categoryIds })
    }

    @Test
    fun `the cache gives the same catalog back only for its key and version`() {
        val out = ByteArrayOutputStream()
        CatalogCodec.write("lista-1", catalog, out)
        val bytes = out.toByteArray()
        // A round trip with the same key gives back an equal catalog, including skippedItems and
        // the fetch time.
        assertEquals(catalog, CatalogCodec.read("lista-1", ByteArrayInputStream(bytes)))
        // Reads fail soft: a different key, another formatVersion, a truncated stream or a JSON
        // root of the wrong shape all give null instead of throwing.
        assertNull(CatalogCodec.read("lista-2", ByteArrayInputStream(bytes)))
        // The stored text holds a compact "formatVersion":1 field, which this edit bumps to 2.
        val otherVersion = bytes.decodeToString().replace("\"formatVersion\":1", "\"formatVersion\":2")
        assertNull(CatalogCodec.read("lista-1", ByteArrayInputStream(otherVersion.toByteArray())))
        assertNull(CatalogCodec.read("lista-1", ByteArrayInputStream(bytes.copyOf(bytes.size / 2))))
        assertNull(CatalogCodec.read("lista-1", ByteArrayInputStream("[]".toByteArray())))
    }

    @Test
    fun `the episode after the last one or an unknown id is null`() {
        val details = SeriesDetails(
            1,
            listOf(Season(1, episodes = listOf(Episode("a", 1, 1, "A"))), Season(2, episodes = listOf(Episode("b", 2, 1, "B")))),
        )
        // The next episode crosses a season boundary: season 1's only episode is followed by
        // season 2's first.
        assertEquals("b", details.episodeAfter("a")?.id)
        assertNull(details.episodeAfter("b"))
        assertNull(details.episodeAfter("x"))
    }

    @Test
    fun `a programme is on air from its start up to before its end`() {
        val entry = EpgEntry("Jornal", null, 100, 200)
        // Start is inclusive and end is exclusive, so two back-to-back programmes are never both
        // on air at once.
        assertTrue(entry.isOnAirAt(100))
        assertFalse(entry.isOnAirAt(200))
        assertFalse(entry.isOnAirAt(99))
    }
}
