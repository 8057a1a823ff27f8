/*
 * Tests court-name text folding, the readiness threshold for a court query, and suggestCourts,
 * which merges the user's own court names with catalogue entries into a capped list.
 */
package ru.talsanor.cases.domain

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class CourtSuggestionsTest {
    private val moscow = CourtSuggestion("a40", "Арбитражный суд города Москвы", "Арбитражный суд города Москвы", aliases = listOf("АС г. Москвы"))
    private val tver = CourtSuggestion("tver", "Тверской районный суд", "Тверской районный суд", region = "Москва")

    @Test
    fun courtTextIsFolded() {
        // Case is lowered, ё becomes е, the dot and the dash become spaces, fullwidth digits
        // become ASCII ones, runs of spaces collapse and the ends are trimmed.
        assertEquals("арбитражныи суд г москвы елки 12", normalizeCourtText(" Арбитражныи  суд г.Москвы–ЁЛКИ １２ "))
    }

    @Test
    fun queryNeedsFourLetters() {
        // Only letters count: three letters plus digits is not ready, four letters are.
        assertFalse(courtQueryReady("А40 су"))
        assertTrue(courtQueryReady("суд г"))
    }

    @Test
    fun personalNamesComeFirstAndEveryWordMustMatch() {
        // Each query word must match the name, an alias or the region, and the region lets the
        // tver entry match the second word. The personal entry that differs from a catalogue name
        // only in case appears once, spelled as in the catalogue. The personal name without the
        // second word is dropped.
        val found = suggestCourts("суд москв", listOf(moscow, tver), listOf(" Мещанский суд Москвы ", "арбитражный суд города москвы", "Суд Тулы"))
        assertEquals(listOf("Мещанский суд Москвы", "Арбитражный суд города Москвы", "Тверской районный суд"), found.items.map { it.value })
        assertEquals("personal", found.items.first().origin)
        assertFalse(found.hasMore)
        // A three-letter query is not ready, so nothing is suggested even though the catalogue
        // entry would match.
        assertEquals(emptyList<CourtSuggestion>(), suggestCourts("суд", listOf(moscow), emptyList()).items)
    }

    @Test
    fun onlyTenAreShown() {
        val many = (1..11).map { CourtSuggestion("c$it", "Районный суд $it", "Районный суд $it") }
        // Eleven matches give ten items and hasMore set.
        val found = suggestCourts("районный", many, emptyList())
        assertEquals(10, found.items.size)
        assertTrue(found.hasMore)
    }
}
