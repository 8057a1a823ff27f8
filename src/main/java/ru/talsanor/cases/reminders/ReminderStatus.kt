/*
 * Immutable snapshot of reminder readiness: permission and channel flags, scheduled versus total
 * counts, and optional issues, restore flag and error text.
 */
package ru.talsanor.cases.reminders

internal data class ReminderStatus(
    val notificationsAllowed: Boolean,
    val reminderChannelAllowed: Boolean,
    val changesChannelAllowed: Boolean,
    val exactAllowed: Boolean,
    val scheduledCount: Int,
    val totalCount: Int,
    val issues: List<ReminderIssue> = emptyList(),
    val restoreAllowed: Boolean = true,
    val error: String? = null,
)
