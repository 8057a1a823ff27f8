/*
 * Pairs an operation id with an integer status and the JSON body returned for it.
 */
package ru.talsanor.cases.domain

data class SyncOperationResult(
    val operationId: String,
    val status: Int,
    val bodyJson: String,
)
