package ru.talsanor.cases.reminders

/**
 * Pairs the scheduled entries with the reported issues. Either list may be empty.
 */
data class ReminderPlan(
    val entries: List<ReminderEntry>,
    val issues: List<ReminderIssue>,
)
