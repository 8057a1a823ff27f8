/*
 * Immutable UI state for one case review: proposed fields, source events and resolution flags.
 */
package ru.talsanor.cases.ui

/**
 * localRevision defaults to baseRevision, so both start equal unless set.
 */
data class SourceCaseReviewUi(
    val id: String, val caseId: String, val baseRevision: Long,
    val fields: List<ProposalFieldUi>, val events: List<SourceEventUi>, val sourceUrl: String,
    val receivedAt: String? = null, val pendingAction: Boolean = false,
    val canResolve: Boolean = true, val localRevision: Long = baseRevision, val blockReason: CaseReviewBlock? = null
)
