/*
 * Appends one HistoryEntity to the history table, binding eleven placeholders in column order.
 * caseId is the only nullable value and is stored as SQL NULL when missing.
 */
package ru.talsanor.cases.data

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

internal class HistoryInsertAdapter : EntityInsertAdapter<HistoryEntity>() {
  // A localSequence of 0 becomes NULL, so SQLite assigns the row id itself.
  protected override fun createQuery(): String = "INSERT OR ABORT INTO `history` (`localSequence`,`ownerId`,`id`,`entityKind`,`entityId`,`caseId`,`entityRevision`,`atMillis`,`operationId`,`summary`,`changesJson`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?)"

  protected override fun bind(statement: SQLiteStatement, entity: HistoryEntity) {
    // A nonzero localSequence, such as 42, passes through nullif unchanged and is stored as 42.
    // Because of OR ABORT, a clash with an existing row fails this statement and undoes its
    // changes.
    statement.bindLong(1, entity.localSequence)
    statement.bindText(2, entity.ownerId)
    statement.bindText(3, entity.id)
    statement.bindText(4, entity.entityKind)
    statement.bindText(5, entity.entityId)
    val _tmpCaseId: String? = entity.caseId
    if (_tmpCaseId == null) {
      statement.bindNull(6)
    } else {
      statement.bindText(6, _tmpCaseId)
    }
    statement.bindLong(7, entity.entityRevision)
    statement.bindLong(8, entity.atMillis)
    statement.bindText(9, entity.operationId)
    statement.bindText(10, entity.summary)
    statement.bindText(11, entity.changesJson)
  }
}
