/*
 * Immutable calendar entry tied to a case, with flags for hearings and cancellation.
 */
package ru.talsanor.cases.domain

data class CalendarItem(
    val id: String,
    val caseId: String,
    val title: String,
    val number: String,
    val schedule: Schedule,
    val isHearing: Boolean,
    val clarification: String?,
    val statusLabel: String = "",
    val isCancelled: Boolean = false,
) {
    /**
     * Date and time are read from the schedule on each access, not stored.
     */
    val date: String?
        get() = schedule.localDate

    val time: String?
        get() = schedule.localTime
}
