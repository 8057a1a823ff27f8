/*
 * Holds one preview's state as an immutable record: request, status, error, case details and
 * calendar counts.
 */
package ru.talsanor.cases.ui

/**
 * requestedUrl defaults to sourceUrl unless passed, so the two match by default.
 */
data class CourtPreviewUi(
    val requestId: String,
    val sourceUrl: String,
    val status: String,
    val active: Boolean = false,
    val error: String? = null,
    val title: String = "",
    val number: String = "",
    val court: String = "",
    val instance: String = "",
    val aliases: List<String> = emptyList(),
    val roles: Map<String, List<String>> = emptyMap(),
    val hasCalendar: Boolean = false,
    val hearingCount: Int = 0,
    val eventCount: Int = 0,
    val message: String? = null,
    val requestedUrl: String = sourceUrl,
    val ready: Boolean = false
)
