/*
 * Internal immutable value pairing an id and a Long revision with a Schedule and a label.
 */
package ru.talsanor.cases.ui

import ru.talsanor.cases.domain.Schedule

internal data class GuestReviewTarget(
    val id: String,
    val revision: Long,
    val schedule: Schedule,
    val label: String
)
