/*
 * Serializable record of optional case and hearing ids, a change flag, pending versions and
 * accepted signature.
 */
package ru.talsanor.cases.reminders

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding input that omits a field still succeeds.
 */
@Serializable
data class StoredTarget(
    val caseId: String? = null,
    val hearingId: String? = null,
    val changes: Boolean = false,
    val pendingVersions: List<String> = emptyList(),
    val acceptedSignature: String? = null,
)
