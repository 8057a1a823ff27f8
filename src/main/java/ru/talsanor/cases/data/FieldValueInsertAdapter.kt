/*
 * Maps a FieldValueEntity onto an eight-column insert into field_values. Room's insert adapter
 * prepares the query once and calls bind for each entity, which fills the placeholders in the
 * column order of the query.
 */
package ru.talsanor.cases.data

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

private class FieldValueInsertAdapter : EntityInsertAdapter<FieldValueEntity>() {
  protected override fun createQuery(): String =
      "INSERT INTO `field_values` (`ownerId`,`id`,`definitionId`,`targetKind`,`targetId`,`revision`,`deleted`,`valueJson`) VALUES (?,?,?,?,?,?,?,?)"

  protected override fun bind(statement: SQLiteStatement, entity: FieldValueEntity) {
    statement.bindText(1, entity.ownerId)
    statement.bindText(2, entity.id)
    statement.bindText(3, entity.definitionId)
    statement.bindText(4, entity.targetKind)
    statement.bindText(5, entity.targetId)
    statement.bindLong(6, entity.revision)
    // SQLite has no boolean type, so deleted is stored as an integer, 1 for true and 0 for false.
    val _tmp: Int = if (entity.deleted) 1 else 0
    statement.bindLong(7, _tmp.toLong())
    statement.bindText(8, entity.valueJson)
  }
}
