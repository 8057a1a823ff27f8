/*
 * One stored court request of a case: body, response and draft as JSON text, plus phase, error and
 * millisecond timestamps.
 */
package ru.talsanor.cases.data

data class CourtRequestEntity(
    val ownerId: String,
    val id: String,
    val caseId: String,
    val kind: String,
    val generation: String,
    val sourceUrl: String,
    val bodyJson: String,
    val phase: String,
    val remoteId: String?,
    val responseJson: String?,
    val error: String?,
    val createdAtMillis: Long,
    val updatedAtMillis: Long,
    val draftJson: String?
)
