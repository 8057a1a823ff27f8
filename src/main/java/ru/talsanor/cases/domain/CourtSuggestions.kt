package ru.talsanor.cases.domain

import java.text.Normalizer
import java.util.Locale

/// Результат подбора подсказок: сами позиции и то, есть ли ещё позиции сверх них.
data class CourtSuggestions(
    val items: List<CourtSuggestion>,
    val hasMore: Boolean = false
)

private const val SHOWN_COURTS = 10

/// Текст для сравнения: NFKC, нижний регистр, ё как е, любые разделители как один пробел.
fun normalizeCourtText(value: String): String =
    Normalizer.normalize(value, Normalizer.Form.NFKC).lowercase(Locale.forLanguageTag("ru-RU"))
        .replace('ё', 'е').split(Regex("[^\\p{L}\\p{N}]+")).filter(String::isNotEmpty).joinToString(" ")

/// Подсказки показываются с четырёх букв.
fun courtQueryReady(value: String): Boolean = value.count(Char::isLetter) >= 4

/// Личные названия (ранее использованные) идут первыми, затем справочник; каждое слово запроса
/// должно найтись в тексте суда. Показываются первые 10 позиций.
fun suggestCourts(query: String, catalog: List<CourtSuggestion>, personal: List<String>): CourtSuggestions {
    if (!courtQueryReady(query)) return CourtSuggestions(emptyList())
    val words = normalizeCourtText(query).split(' ')
    val catalogValues = catalog.map { normalizeCourtText(it.value) }.toSet()
    val own = personal.map(String::trim).filter(String::isNotEmpty).distinctBy(::normalizeCourtText)
        .filter { normalizeCourtText(it) !in catalogValues }
        .map { CourtSuggestion("personal:${normalizeCourtText(it)}", it, it, origin = "personal", verification = "personal") }
    val found = (own + catalog).filter { court -> words.all { it in court.searchText } }
    return CourtSuggestions(found.take(SHOWN_COURTS), found.size > SHOWN_COURTS)
}
