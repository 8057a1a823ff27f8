/*
 * Overwrites all seven columns of the records row that has the entity's ownerId and id. The key is
 * bound twice, once in SET and again at positions 8 and 9 for the WHERE clause.
 */
package ru.talsanor.cases.data

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.sqlite.SQLiteStatement

private class RecordUpdateAdapter : EntityDeleteOrUpdateAdapter<RecordEntity>() {
  protected override fun createQuery(): String =
      "UPDATE `records` SET `ownerId` = ?,`id` = ?,`kind` = ?,`parentId` = ?,`revision` = ?,`deleted` = ?,`payload` = ? WHERE `ownerId` = ? AND `id` = ?"

  protected override fun bind(statement: SQLiteStatement, entity: RecordEntity) {
    statement.bindText(1, entity.ownerId)
    statement.bindText(2, entity.id)
    statement.bindText(3, entity.kind)
    // Every column is written, so a null parentId clears the stored parent instead of keeping it.
    val _tmpParentId: String? = entity.parentId
    if (_tmpParentId == null) {
      statement.bindNull(4)
    } else {
      statement.bindText(4, _tmpParentId)
    }
    statement.bindLong(5, entity.revision)
    val _tmp: Int = if (entity.deleted) 1 else 0
    statement.bindLong(6, _tmp.toLong())
    statement.bindText(7, entity.payload)
    // If no row matches this key, the statement changes nothing and inserts nothing.
    statement.bindText(8, entity.ownerId)
    statement.bindText(9, entity.id)
  }
}
