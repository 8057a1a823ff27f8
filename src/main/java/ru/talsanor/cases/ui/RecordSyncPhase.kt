/*
 * Enumerates five sync phases: local-only, pending, synced, conflict or error.
 */
package ru.talsanor.cases.ui

enum class RecordSyncPhase {
    LOCAL_ONLY,
    PENDING,
    SYNCED,
    CONFLICT,
    ERROR,
}
