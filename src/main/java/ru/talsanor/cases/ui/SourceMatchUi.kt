/*
 * Immutable state for one source match and its candidates, with pending and resolvable flags.
 */
package ru.talsanor.cases.ui

import ru.talsanor.cases.domain.Schedule

data class SourceMatchUi(
    val id: String, val revision: Long, val caseId: String, val sourceUrl: String?,
    val schedule: Schedule, val status: String, val place: String, val resultText: String,
    val candidates: List<SourceMatchCandidateUi>, val pendingAction: Boolean = false, val canResolve: Boolean = true,
    val evidenceReason: String? = null
)
