/*
 * Serializable record of one reminder: hearing id and revision, display strings, fire and expiry
 * times in milliseconds, offset seconds, and a date-only flag defaulting to false.
 */
package ru.talsanor.cases.reminders

import kotlinx.serialization.Serializable

@Serializable
data class ReminderEntry(
    val key: String,
    val caseId: String,
    val hearingId: String,
    val hearingRevision: Long,
    val title: String,
    val number: String,
    val court: String,
    val displayTime: String,
    val fireAtMillis: Long,
    val expiresAtMillis: Long,
    val offsetSeconds: Int,
    val dateOnly: Boolean = false,
)
