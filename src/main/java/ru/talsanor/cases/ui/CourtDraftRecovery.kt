/*
 * Bundles a court draft's fields with notes, status, proceeding and custom values in one immutable
 * record.
 */
package ru.talsanor.cases.ui

/**
 * Only fields has no default.
 */
data class CourtDraftRecovery(
    val fields: CourtDraftFields,
    val notes: String = "",
    val source: String = "",
    val status: String = "IN_PROGRESS",
    val proceeding: String = "UNSPECIFIED",
    val custom: Map<String, String> = emptyMap(),
    val appliedRequestId: String? = null,
    val importCalendar: Boolean = true,
    val proceedingTouched: Boolean = false
)
