/*
 * Holds one immutable snapshot of sync status for the UI, along with conflicts, proposals, court
 * and source data; its defaults describe an unconnected, idle workspace keyed "guest" with nothing
 * pending.
 */
package ru.talsanor.cases.ui

import ru.talsanor.cases.domain.GuestCourtReview

/**
 * As a data class it compares by value and changes only through copy(), so a default-constructed
 * instance serves as a starting state, with lastSuccessAtMillis and error null until set.
 */
data class SyncUiState(
    val workspaceKey: String = "guest",
    val connected: Boolean = false,
    val bootstrapped: Boolean = false,
    val running: Boolean = false,
    val pendingCount: Int = 0,
    val lastSuccessAtMillis: Long? = null,
    val error: String? = null,
    val records: Map<String, RecordSyncUi> = emptyMap(),
    val conflicts: List<SyncConflictUi> = emptyList(),
    val proposals: List<SourceProposalUi> = emptyList(),
    val hearingAutomation: Map<String, HearingAutomationUi> = emptyMap(),
    val courtPreviews: Map<String, CourtPreviewUi> = emptyMap(),
    val courtUpdates: Map<String, CourtUpdateUi> = emptyMap(),
    val sourceEvents: Map<String, List<SourceEventUi>> = emptyMap(),
    val sourceFacts: Map<String, List<Pair<String, String>>> = emptyMap(),
    val sourceLastSuccessAt: Map<String, Long> = emptyMap(),
    val matches: List<SourceMatchUi> = emptyList(),
    val guestReviews: List<GuestCourtReview> = emptyList(),
    val caseReviews: List<SourceCaseReviewUi> = emptyList(),
)
