/*
 * Describes one queued sync command for an entity, with its JSON command, dependency list and
 * optional request path and generation.
 */
package ru.talsanor.cases.domain

data class SyncOperation(
    val operationId: String,
    val kind: String,
    val entityId: String,
    val parentId: String?,
    val action: String,
    val commandJson: String,
    val dependencies: List<String> = emptyList(),
    val requestPath: String? = null,
    val generation: String? = null,
)
