/*
 * Builds the insert of a RecordEntity into records, binding its seven columns in order. parentId
 * is the only nullable field and is bound as SQL NULL when absent.
 */
package ru.talsanor.cases.data

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

private class RecordInsertAdapter : EntityInsertAdapter<RecordEntity>() {
  /**
   * A plain INSERT uses SQLite's default ABORT, so a row that breaks a table constraint makes the
   * statement fail.
   */
  protected override fun createQuery(): String =
      "INSERT INTO `records` (`ownerId`,`id`,`kind`,`parentId`,`revision`,`deleted`,`payload`) VALUES (?,?,?,?,?,?,?)"

  protected override fun bind(statement: SQLiteStatement, entity: RecordEntity) {
    statement.bindText(1, entity.ownerId)
    statement.bindText(2, entity.id)
    statement.bindText(3, entity.kind)
    val _tmpParentId: String? = entity.parentId
    if (_tmpParentId == null) {
      statement.bindNull(4)
    } else {
      statement.bindText(4, _tmpParentId)
    }
    statement.bindLong(5, entity.revision)
    // deleted is stored as 1 or 0.
    val _tmp: Int = if (entity.deleted) 1 else 0
    statement.bindLong(6, _tmp.toLong())
    statement.bindText(7, entity.payload)
  }
}
