/*
 * Message tied to a case and hearing, with title and number defaulting to empty.
 */
package ru.talsanor.cases.reminders

data class ReminderIssue(
    val caseId: String,
    val hearingId: String,
    val message: String,
    val title: String = "",
    val number: String = "",
)
