/*
 * Inserts one RemoteShadowEntity into remote_shadows, binding six placeholders in column order.
 */
package ru.talsanor.cases.data

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

internal class RemoteShadowInsertAdapter : EntityInsertAdapter<RemoteShadowEntity>() {
  protected override fun createQuery(): String = "INSERT INTO `remote_shadows` (`ownerId`,`kind`,`id`,`revision`,`deleted`,`json`) VALUES (?,?,?,?,?,?)"

  protected override fun bind(statement: SQLiteStatement, entity: RemoteShadowEntity) {
    statement.bindText(1, entity.ownerId)
    statement.bindText(2, entity.kind)
    statement.bindText(3, entity.id)
    statement.bindLong(4, entity.revision)
    // SQLite has no boolean type, so deleted is stored as the integer 1 for true and 0 for false.
    val _tmp: Int = if (entity.deleted) 1 else 0
    statement.bindLong(5, _tmp.toLong())
    statement.bindText(6, entity.json)
  }
}
