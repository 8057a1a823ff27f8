/*
 * Snapshot of sync state; the defaults mean disconnected, not bootstrapped, nothing pending, no
 * conflicts and no error.
 */
package ru.talsanor.cases.domain

data class SyncSummary(
    val connected: Boolean = false,
    val bootstrapped: Boolean = false,
    val pendingCount: Int = 0,
    val conflictCount: Int = 0,
    val lastSyncedAtMillis: Long? = null,
    val error: String? = null,
)
