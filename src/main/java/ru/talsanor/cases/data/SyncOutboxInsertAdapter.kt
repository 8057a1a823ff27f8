/*
 * Queues one SyncOutboxEntity as a new sync_outbox row, binding eighteen placeholders in column
 * order. OR ABORT makes a clash with an existing row fail the statement and undo its changes.
 * SyncOutboxUpdateAdapter later finds a row only by sequence, so a caller that updates an entry
 * needs the sequence the row actually got, not the 0 it was inserted with.
 */
package ru.talsanor.cases.data

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

internal class SyncOutboxInsertAdapter : EntityInsertAdapter<SyncOutboxEntity>() {
  // A sequence of 0 becomes NULL, so SQLite assigns the row id itself.
  protected override fun createQuery(): String =
      "INSERT OR ABORT INTO `sync_outbox` (`sequence`,`ownerId`,`operationId`,`kind`,`entityId`,`parentId`,`action`,`intentJson`,`beforeJson`,`baseRevision`,`baseFieldsJson`,`dependenciesJson`,`frozenJson`,`requestPath`,`status`,`resultJson`,`error`,`expectedGeneration`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

  protected override fun bind(statement: SQLiteStatement, entity: SyncOutboxEntity) {
    // Placeholder 1 feeds nullif, so pass 0 for a new entry. Any other value is stored as given.
    // Bind 0 for a new entry so the database picks the sequence.
    statement.bindLong(1, entity.sequence)
    statement.bindText(2, entity.ownerId)
    statement.bindText(3, entity.operationId)
    statement.bindText(4, entity.kind)
    statement.bindText(5, entity.entityId)
    // parentId, beforeJson, frozenJson, requestPath, resultJson, error and expectedGeneration are
    // the seven nullable values. Each becomes SQL NULL when absent instead of being bound as text.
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
    // baseRevision and sequence are the only values bound as integers; every other column is bound
    // as text.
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
    // status is required text, unlike resultJson and error, which follow it and may be NULL.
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
  }
}
