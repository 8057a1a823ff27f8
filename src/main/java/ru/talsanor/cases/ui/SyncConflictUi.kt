/*
 * Immutable screen state for one sync conflict, keyed by operationId and revision; caseId may be
 * null and canKeepLocal defaults to true.
 */
package ru.talsanor.cases.ui

data class SyncConflictUi(
    val operationId: String,
    val revision: Long,
    val entityId: String,
    val kind: String,
    val caseId: String? = null,
    val title: String = "Изменения требуют выбора",
    val message: String = "",
    val fields: List<ConflictFieldUi> = emptyList(),
    val canKeepLocal: Boolean = true,
)
