/*
 * Per-owner sync bookkeeping keyed by ownerId: cursor, bootstrap flag, last sync time, error,
 * revision and generation.
 */
package ru.talsanor.cases.data

import androidx.room.PrimaryKey

data class SyncMetaEntity(
    @PrimaryKey val ownerId: String,
    val origin: String,
    val cursor: String? = null,
    val bootstrapped: Boolean = false,
    val lastSyncedAtMillis: Long? = null,
    val error: String? = null,
    val revision: Long = 0,
    val generation: String? = null,
)
