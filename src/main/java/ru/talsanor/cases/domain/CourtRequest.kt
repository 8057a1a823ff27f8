/*
 * Records one court request for a case: its phase, remote reply or error, and timestamps.
 */
package ru.talsanor.cases.domain

data class CourtRequest(
    val id: String,
    val caseId: String,
    val kind: String,
    val generation: String,
    val sourceUrl: String,
    val bodyJson: String,
    val phase: String = "pending",
    val remoteId: String? = null,
    val responseJson: String? = null,
    val error: String? = null,
    val createdAtMillis: Long = 0,
    val updatedAtMillis: Long = 0,
    val draftJson: String? = null
) {
    /**
     * Only the "pending" and "accepted" phases count as active; any other phase string does not.
     */
    val active get() = phase in setOf("pending", "accepted")
}
