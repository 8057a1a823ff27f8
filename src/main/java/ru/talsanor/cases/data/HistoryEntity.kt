/*
 * Room row for one history event; localSequence left at 0 lets Room assign the next key on insert.
 */
package ru.talsanor.cases.data

import androidx.room.PrimaryKey

data class HistoryEntity(
    @PrimaryKey(autoGenerate = true)
    val localSequence: Long = 0,
    val ownerId: String,
    val id: String,
    val entityKind: String,
    val entityId: String,
    val caseId: String?,
    val entityRevision: Long,
    val atMillis: Long,
    val operationId: String,
    val summary: String,
    val changesJson: String
)
