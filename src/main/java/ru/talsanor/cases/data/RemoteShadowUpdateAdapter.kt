/*
 * Overwrites a remote_shadows row from a RemoteShadowEntity. It sets all six columns and matches
 * the row on ownerId, kind and id together.
 */
package ru.talsanor.cases.data

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.sqlite.SQLiteStatement

internal class RemoteShadowUpdateAdapter : EntityDeleteOrUpdateAdapter<RemoteShadowEntity>() {
  protected override fun createQuery(): String = "UPDATE `remote_shadows` SET `ownerId` = ?,`kind` = ?,`id` = ?,`revision` = ?,`deleted` = ?,`json` = ? WHERE `ownerId` = ? AND `kind` = ? AND `id` = ?"

  protected override fun bind(statement: SQLiteStatement, entity: RemoteShadowEntity) {
    statement.bindText(1, entity.ownerId)
    statement.bindText(2, entity.kind)
    statement.bindText(3, entity.id)
    statement.bindLong(4, entity.revision)
    val _tmp: Int = if (entity.deleted) 1 else 0
    statement.bindLong(5, _tmp.toLong())
    statement.bindText(6, entity.json)
    // Placeholders 7 to 9 repeat the key bound at 1 to 3, so the key is written back unchanged and
    // only revision, deleted and json can actually change.
    statement.bindText(7, entity.ownerId)
    statement.bindText(8, entity.kind)
    statement.bindText(9, entity.id)
  }
}
