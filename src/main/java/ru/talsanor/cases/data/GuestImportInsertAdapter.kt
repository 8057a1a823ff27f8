/*
 * Inserts one guest_imports row per GuestImportEntity, binding all seven columns as non-null
 * values in the order of the column list.
 */
package ru.talsanor.cases.data

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

private class GuestImportInsertAdapter : EntityInsertAdapter<GuestImportEntity>() {
  /**
   * OR ABORT makes the statement fail, rather than replace the stored row, if it clashes with the
   * primary key (ownerId, sourceOwnerId, kind, sourceId) or the unique (ownerId, targetId) index.
   */
  protected override fun createQuery(): String =
      "INSERT OR ABORT INTO `guest_imports` (`ownerId`,`sourceOwnerId`,`kind`,`sourceId`,`targetId`,`sourceFingerprint`,`importedAtMillis`) VALUES (?,?,?,?,?,?,?)"

  protected override fun bind(statement: SQLiteStatement, entity: GuestImportEntity) {
    statement.bindText(1, entity.ownerId)
    statement.bindText(2, entity.sourceOwnerId)
    statement.bindText(3, entity.kind)
    statement.bindText(4, entity.sourceId)
    statement.bindText(5, entity.targetId)
    statement.bindText(6, entity.sourceFingerprint)
    statement.bindLong(7, entity.importedAtMillis)
  }
}
