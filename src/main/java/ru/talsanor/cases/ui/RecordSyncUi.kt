/*
 * Pairs a sync phase with an optional message, which defaults to null.
 */
package ru.talsanor.cases.ui

data class RecordSyncUi(
    val phase: RecordSyncPhase,
    val message: String? = null,
)
