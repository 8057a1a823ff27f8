/*
 * Inserts a SyncMetaEntity into sync_meta, binding all eight columns in table order. cursor,
 * lastSyncedAtMillis, error and generation are nullable and each becomes SQL NULL when absent.
 * bootstrapped is stored as 1 or 0.
 */
package ru.talsanor.cases.data

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

private class SyncMetaInsertAdapter : EntityInsertAdapter<SyncMetaEntity>() {
  /**
   * ownerId alone is the table's primary key and this is a plain INSERT, so inserting a second
   * entity for the same owner fails instead of replacing the first.
   */
  protected override fun createQuery(): String =
      "INSERT INTO `sync_meta` (`ownerId`,`origin`,`cursor`,`bootstrapped`,`lastSyncedAtMillis`,`error`,`revision`,`generation`) VALUES (?,?,?,?,?,?,?,?)"

  protected override fun bind(statement: SQLiteStatement, entity: SyncMetaEntity) {
    statement.bindText(1, entity.ownerId)
    statement.bindText(2, entity.origin)
    val _tmpCursor: String? = entity.cursor
    if (_tmpCursor == null) {
      statement.bindNull(3)
    } else {
      statement.bindText(3, _tmpCursor)
    }
    val _tmp: Int = if (entity.bootstrapped) 1 else 0
    statement.bindLong(4, _tmp.toLong())
    // Binding NULL here keeps "never synced" distinct from a stored time of 0.
    val _tmpLastSyncedAtMillis: Long? = entity.lastSyncedAtMillis
    if (_tmpLastSyncedAtMillis == null) {
      statement.bindNull(5)
    } else {
      statement.bindLong(5, _tmpLastSyncedAtMillis)
    }
    val _tmpError: String? = entity.error
    if (_tmpError == null) {
      statement.bindNull(6)
    } else {
      statement.bindText(6, _tmpError)
    }
    statement.bindLong(7, entity.revision)
    val _tmpGeneration: String? = entity.generation
    if (_tmpGeneration == null) {
      statement.bindNull(8)
    } else {
      statement.bindText(8, _tmpGeneration)
    }
  }
}
