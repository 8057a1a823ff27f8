package ru.talsanor.cases.domain

/// Результат подбора подсказок: сами позиции и то, есть ли ещё позиции сверх них.
data class CourtSuggestions(
    val items: List<CourtSuggestion>,
    val hasMore: Boolean = false
)
