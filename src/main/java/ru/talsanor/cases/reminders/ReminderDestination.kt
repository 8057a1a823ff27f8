/*
 * Holds nullable case and hearing ids plus a changes flag.
 */
package ru.talsanor.cases.reminders

/**
 * Equality compares all three fields, including the flag.
 */
data class ReminderDestination(
    val caseId: String?,
    val hearingId: String?,
    val changes: Boolean = false,
)
