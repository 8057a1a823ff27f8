/*
 * Immutable conflict row keyed by owner and operation, holding attempted and current JSON side by
 * side.
 */
package ru.talsanor.cases.data

/**
 * Unless given, both revisions default to 1 and status defaults to "pending".
 */
data class SyncConflictEntity(val ownerId: String, val operationId: String, val serverId: String?, val kind: String, val entityId: String, val caseId: String?, val code: String, val message: String, val attemptedJson: String, val currentJson: String, val revision: Long = 1, val serverRevision: Long = 1, val status: String = "pending")
