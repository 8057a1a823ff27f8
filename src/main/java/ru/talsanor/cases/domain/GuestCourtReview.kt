/*
 * Holds one versioned review entry for a case and request, with an optional proposed hearing,
 * event or case and an optional suggested target.
 */
package ru.talsanor.cases.domain

data class GuestCourtReview(
    val id: String,
    val version: Long,
    val caseId: String,
    val requestId: String,
    val kind: String,
    val proposedHearing: HearingRecord? = null,
    val proposedEvent: CaseEventRecord? = null,
    val suggestedTargetId: String? = null,
    val sourceUrl: String,
    val proposedCase: CaseRecord? = null,
)
