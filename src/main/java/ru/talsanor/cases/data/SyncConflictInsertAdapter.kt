/*
 * Inserts one SyncConflictEntity into sync_conflicts, filling thirteen placeholders in the order
 * of the column list. The statement has no conflict clause, so a constraint clash follows SQLite's
 * default ABORT.
 */
package ru.talsanor.cases.data

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

internal class SyncConflictInsertAdapter : EntityInsertAdapter<SyncConflictEntity>() {
  protected override fun createQuery(): String = "INSERT INTO `sync_conflicts` (`ownerId`,`operationId`,`serverId`,`kind`,`entityId`,`caseId`,`code`,`message`,`attemptedJson`,`currentJson`,`revision`,`serverRevision`,`status`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?)"

  protected override fun bind(statement: SQLiteStatement, entity: SyncConflictEntity) {
    statement.bindText(1, entity.ownerId)
    statement.bindText(2, entity.operationId)
    // serverId and caseId are the nullable values and each becomes SQL NULL when absent. revision
    // and serverRevision are bound as 64-bit integers, and every other value is bound as text.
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
  }
}
