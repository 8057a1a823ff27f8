/*
 * Rows of the sync_outbox table, one per queued change, recording its intent, prior state, base
 * revision and dependencies; status defaults to pending.
 */
package ru.talsanor.cases.data

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * The composite index matches queries that filter by owner and status and order by sequence;
 * entityId has its own index for per-entity lookups.
 */
@Entity(
    tableName = "sync_outbox",
    indices = [
        Index("ownerId", "status", "sequence"),
        Index("entityId"),
    ],
)
data class SyncOutboxEntity(
    @PrimaryKey(autoGenerate = true) val sequence: Long = 0,
    val ownerId: String,
    val operationId: String,
    val kind: String,
    val entityId: String,
    val parentId: String?,
    val action: String,
    val intentJson: String,
    val beforeJson: String?,
    val baseRevision: Long,
    val baseFieldsJson: String,
    val dependenciesJson: String,
    val frozenJson: String? = null,
    val requestPath: String? = null,
    val status: String = "pending",
    val resultJson: String? = null,
    val error: String? = null,
    val expectedGeneration: String? = null,
)
