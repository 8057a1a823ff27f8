/*
 * Rewrites the sync_meta rows for one owner from a SyncMetaEntity. It sets all eight columns and
 * matches on ownerId alone, which placeholder 9 repeats from placeholder 1.
 */
package ru.talsanor.cases.data

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.sqlite.SQLiteStatement

internal class SyncMetaUpdateAdapter : EntityDeleteOrUpdateAdapter<SyncMetaEntity>() {
  protected override fun createQuery(): String = "UPDATE `sync_meta` SET `ownerId` = ?,`origin` = ?,`cursor` = ?,`bootstrapped` = ?,`lastSyncedAtMillis` = ?,`error` = ?,`revision` = ?,`generation` = ? WHERE `ownerId` = ?"

  protected override fun bind(statement: SQLiteStatement, entity: SyncMetaEntity) {
    statement.bindText(1, entity.ownerId)
    statement.bindText(2, entity.origin)
    val _tmpCursor: String? = entity.cursor
    if (_tmpCursor == null) {
      statement.bindNull(3)
    } else {
      statement.bindText(3, _tmpCursor)
    }
    // bootstrapped is stored as the integer 1 or 0, since SQLite has no boolean type.
    val _tmp: Int = if (entity.bootstrapped) 1 else 0
    statement.bindLong(4, _tmp.toLong())
    // cursor, lastSyncedAtMillis, error and generation may be null, and a null becomes SQL NULL. A
    // present lastSyncedAtMillis is bound as a 64-bit integer, while the other three are bound as
    // text.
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
    statement.bindText(9, entity.ownerId)
  }
}
