package ru.talsanor.cases.domain

/// Один суд из подсказок.
data class CourtSuggestion(
    val id: String,
    val name: String,
    val value: String,
    val region: String? = null,
    val kind: String? = null,
    val aliases: List<String> = emptyList(),
    val origin: String = "catalog",
    val verification: String = "unverified",
    val verifiedOn: String? = null,
    val sourceUrl: String? = null
) {
    /// Нормализованный текст для поиска; строится один раз при первом обращении.
    val searchText: String by lazy {
        // A null region or kind joins in as an empty string, so the text may hold doubled spaces
        // before normalizing.
        normalizeCourtText(
            (listOf(name, region.orEmpty(), kind.orEmpty()) + aliases).joinToString(" ")
        )
    }
}
