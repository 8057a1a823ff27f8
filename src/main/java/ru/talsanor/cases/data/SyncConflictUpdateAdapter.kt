/*
 * Rewrites a sync_conflicts row from a SyncConflictEntity. The UPDATE sets all thirteen columns
 * and matches on ownerId and operationId. bind fills fifteen placeholders, the first thirteen with
 * the new values in column order.
 */
package ru.talsanor.cases.data

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.sqlite.SQLiteStatement

internal class SyncConflictUpdateAdapter : EntityDeleteOrUpdateAdapter<SyncConflictEntity>() {
  protected override fun createQuery(): String = "UPDATE `sync_conflicts` SET `ownerId` = ?,`operationId` = ?,`serverId` = ?,`kind` = ?,`entityId` = ?,`caseId` = ?,`code` = ?,`message` = ?,`attemptedJson` = ?,`currentJson` = ?,`revision` = ?,`serverRevision` = ?,`status` = ? WHERE `ownerId` = ? AND `operationId` = ?"

  protected override fun bind(statement: SQLiteStatement, entity: SyncConflictEntity) {
    statement.bindText(1, entity.ownerId)
    statement.bindText(2, entity.operationId)
    val _tmpServerId: String? = entity.serverId
    if (_tmpServerId == null) {
      statement.bindNull(3)
    } else {
      statement.bindText(3, _tmpServerId)
    }
    statement.bindText(4, entity.kind)
    statement.bindText(5, entity.entityId)
    val _tmpCaseId: String? = entity.caseId
    if (_tmpCaseId == null) {
      statement.bindNull(6)
    } else {
      statement.bindText(6, _tmpCaseId)
    }
    statement.bindText(7, entity.code)
    statement.bindText(8, entity.message)
    statement.bindText(9, entity.attemptedJson)
    statement.bindText(10, entity.currentJson)
    statement.bindLong(11, entity.revision)
    statement.bindLong(12, entity.serverRevision)
    statement.bindText(13, entity.status)
    // Placeholders 14 and 15 repeat ownerId and operationId from 1 and 2, so the key is written
    // back as it was and only the other eleven columns can change. An entity with no matching
    // stored row changes nothing.
    statement.bindText(14, entity.ownerId)
    statement.bindText(15, entity.operationId)
  }
}
