/*
 * Describes one sync conflict for an operation, with its differing fields and both revision
 * numbers.
 */
package ru.talsanor.cases.domain

data class SyncConflictView(
    val operationId: String,
    val id: String?,
    val kind: String,
    val entityId: String,
    val caseId: String?,
    val code: String,
    val message: String,
    val fields: List<SyncConflictField>,
    val revision: Long,
    val currentEntityRevision: Long,
    val canKeepLocal: Boolean = true,
)
