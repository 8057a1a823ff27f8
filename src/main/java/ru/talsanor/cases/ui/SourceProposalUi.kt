/*
 * Immutable screen state for one proposed hearing change; only the identifiers and hearingRevision
 * are required, and every other property has a default.
 */
package ru.talsanor.cases.ui

data class SourceProposalUi(
    val id: String,
    val version: Long,
    val caseId: String,
    val hearingId: String,
    val hearingRevision: Long,
    val heading: String = "Сайт суда сообщил об изменении",
    val fields: List<ProposalFieldUi> = emptyList(),
    val sourceUrl: String? = null,
    val receivedAtText: String? = null,
    val deferred: Boolean = false,
    val pendingAction: Boolean = false,
)
