/*
 * Orders court requests by updatedAtMillis ascending, so the most recently updated sorts last.
 */
package ru.talsanor.cases.runtime

import kotlin.comparisons.compareValues

import ru.talsanor.cases.domain.CourtRequest

class CourtWorkflowAdvanceComparator : Comparator<CourtRequest> {
    override fun compare(a: CourtRequest, b: CourtRequest): Int =
        compareValues(a.updatedAtMillis, b.updatedAtMillis)
}
