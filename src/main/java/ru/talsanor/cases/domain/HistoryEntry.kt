/*
 * Records one history event for an entity, with its field changes.
 */
package ru.talsanor.cases.domain

/**
 * The id and operationId default to new ids; caseId may be null.
 */
data class HistoryEntry(
    val id: String = newId(),
    val ownerId: String,
    val entityKind: String,
    val entityId: String,
    val caseId: String?,
    val entityRevision: Long,
    val atMillis: Long,
    val operationId: String = newId(),
    val summary: String,
    val changes: List<HistoryChange> = emptyList()
)
