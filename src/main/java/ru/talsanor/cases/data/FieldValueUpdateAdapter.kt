/*
 * Overwrites every column of one field_values row from a FieldValueEntity and finds the row by
 * ownerId and id. bind fills the eight SET values first and then the two key values.
 */
package ru.talsanor.cases.data

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.sqlite.SQLiteStatement

private class FieldValueUpdateAdapter : EntityDeleteOrUpdateAdapter<FieldValueEntity>() {
  protected override fun createQuery(): String =
      "UPDATE `field_values` SET `ownerId` = ?,`id` = ?,`definitionId` = ?,`targetKind` = ?,`targetId` = ?,`revision` = ?,`deleted` = ?,`valueJson` = ? WHERE `ownerId` = ? AND `id` = ?"

  protected override fun bind(statement: SQLiteStatement, entity: FieldValueEntity) {
    statement.bindText(1, entity.ownerId)
    statement.bindText(2, entity.id)
    statement.bindText(3, entity.definitionId)
    statement.bindText(4, entity.targetKind)
    statement.bindText(5, entity.targetId)
    statement.bindLong(6, entity.revision)
    // deleted is written as 1 or 0, the same encoding the insert uses.
    val _tmp: Int = if (entity.deleted) 1 else 0
    statement.bindLong(7, _tmp.toLong())
    statement.bindText(8, entity.valueJson)
    // Positions 9 and 10 repeat the entity's own key for the WHERE clause, so the update cannot
    // move a row to a new key. If no row holds that key, nothing changes and nothing is inserted.
    statement.bindText(9, entity.ownerId)
    statement.bindText(10, entity.id)
  }
}
