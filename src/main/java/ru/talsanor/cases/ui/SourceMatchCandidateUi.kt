/*
 * Immutable candidate entry carrying a revision and Schedule; stale defaults to false.
 */
package ru.talsanor.cases.ui

import ru.talsanor.cases.domain.Schedule

data class SourceMatchCandidateUi(val id: String, val revision: Long, val schedule: Schedule, val label: String, val stale: Boolean = false)
