/*
 * Room table storing versioned guest-source rows, keyed by owner, case, source URL and row key.
 */
package ru.talsanor.cases.data

import androidx.room.Entity
import androidx.room.Index

/**
 * The (id, version) key allows several versions per id. The unique index forbids two rows sharing
 * owner, case, URL and rowKey at the same version.
 */
@Entity(
    tableName = "guest_source_rows",
    primaryKeys = ["id", "version"],
    indices = [Index(value = ["ownerId", "caseId", "sourceUrl", "rowKey", "version"], unique = true), Index("ownerId"), Index("ownerId", "caseId", "sourceUrl", "rowKey")]
)
data class GuestSourceRowEntity(
    val ownerId: String,
    val id: String,
    val caseId: String,
    val sourceUrl: String,
    val rowKey: String,
    val kind: String,
    val requestId: String,
    val version: Long,
    val rawJson: String,
    val phase: String,
    val targetId: String?,
    val decisionJson: String?,
    val updatedAtMillis: Long
)
