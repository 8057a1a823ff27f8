/*
 * Serializable notice with an id, a version, a case and an optional hearing.
 */
package ru.talsanor.cases.reminders

import kotlinx.serialization.Serializable

@Serializable
data class PendingSourceNotice(
    val id: String,
    val version: Long,
    val caseId: String,
    val hearingId: String? = null,
)
