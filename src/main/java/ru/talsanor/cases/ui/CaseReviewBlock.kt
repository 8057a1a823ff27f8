/*
 * Five named review-block states with no data of their own.
 */
package ru.talsanor.cases.ui

enum class CaseReviewBlock {
    LOCAL_PENDING,
    LOCAL_CONFLICT,
    LOCAL_ERROR,
    STALE_PROPOSAL,
    UNVERIFIED
}
