/*
 * Inserts one WorkspaceEntity as a workspace row: slot widened to a 64-bit integer, then ownerId
 * as text. OR ABORT fails the statement on a clashing row.
 */
package ru.talsanor.cases.data

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

internal class WorkspaceInsertAdapter : EntityInsertAdapter<WorkspaceEntity>() {
  protected override fun createQuery(): String = "INSERT OR ABORT INTO `workspace` (`slot`,`ownerId`) VALUES (?,?)"

  protected override fun bind(statement: SQLiteStatement, entity: WorkspaceEntity) {
    statement.bindLong(1, entity.slot.toLong())
    statement.bindText(2, entity.ownerId)
  }
}
