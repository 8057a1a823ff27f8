/*
 * Holds one field's differing local and server values within a sync conflict.
 */
package ru.talsanor.cases.domain

data class SyncConflictField(
    val path: String,
    val label: String,
    val localValue: String,
    val serverValue: String,
)
