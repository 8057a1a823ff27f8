/*
 * Rewrites a sync_outbox row from a SyncOutboxEntity. The UPDATE sets all eighteen columns but
 * finds the row by sequence alone, so ownerId and operationId are also overwritten from the entity
 * rather than being used to match.
 */
package ru.talsanor.cases.data

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.sqlite.SQLiteStatement

internal class SyncOutboxUpdateAdapter : EntityDeleteOrUpdateAdapter<SyncOutboxEntity>() {
  protected override fun createQuery(): String = "UPDATE `sync_outbox` SET `sequence` = ?,`ownerId` = ?,`operationId` = ?,`kind` = ?,`entityId` = ?,`parentId` = ?,`action` = ?,`intentJson` = ?,`beforeJson` = ?,`baseRevision` = ?,`baseFieldsJson` = ?,`dependenciesJson` = ?,`frozenJson` = ?,`requestPath` = ?,`status` = ?,`resultJson` = ?,`error` = ?,`expectedGeneration` = ? WHERE `sequence` = ?"

  protected override fun bind(statement: SQLiteStatement, entity: SyncOutboxEntity) {
    // Placeholder 1 sets sequence and placeholder 19 matches it, both from entity.sequence, so the
    // row keeps its number. There is no nullif here, so an entity still holding 0 matches only a
    // stored row whose sequence is 0.
    statement.bindLong(1, entity.sequence)
    statement.bindText(2, entity.ownerId)
    statement.bindText(3, entity.operationId)
    statement.bindText(4, entity.kind)
    statement.bindText(5, entity.entityId)
    // Nullable values get the same NULL handling as in SyncOutboxInsertAdapter. Placeholders 2 to
    // 18 line up with the insert's, so a column added to one query needs the same position in the
    // other.
    val _tmpParentId: String? = entity.parentId
    if (_tmpParentId == null) {
      statement.bindNull(6)
    } else {
      statement.bindText(6, _tmpParentId)
    }
    statement.bindText(7, entity.action)
    statement.bindText(8, entity.intentJson)
    val _tmpBeforeJson: String? = entity.beforeJson
    if (_tmpBeforeJson == null) {
      statement.bindNull(9)
    } else {
      statement.bindText(9, _tmpBeforeJson)
    }
    statement.bindLong(10, entity.baseRevision)
    statement.bindText(11, entity.baseFieldsJson)
    statement.bindText(12, entity.dependenciesJson)
    val _tmpFrozenJson: String? = entity.frozenJson
    if (_tmpFrozenJson == null) {
      statement.bindNull(13)
    } else {
      statement.bindText(13, _tmpFrozenJson)
    }
    val _tmpRequestPath: String? = entity.requestPath
    if (_tmpRequestPath == null) {
      statement.bindNull(14)
    } else {
      statement.bindText(14, _tmpRequestPath)
    }
    statement.bindText(15, entity.status)
    val _tmpResultJson: String? = entity.resultJson
    if (_tmpResultJson == null) {
      statement.bindNull(16)
    } else {
      statement.bindText(16, _tmpResultJson)
    }
    val _tmpError: String? = entity.error
    if (_tmpError == null) {
      statement.bindNull(17)
    } else {
      statement.bindText(17, _tmpError)
    }
    val _tmpExpectedGeneration: String? = entity.expectedGeneration
    if (_tmpExpectedGeneration == null) {
      statement.bindNull(18)
    } else {
      statement.bindText(18, _tmpExpectedGeneration)
    }
    statement.bindLong(19, entity.sequence)
  }
}
