/*
 * Overwrites a guest_source_rows row from a GuestSourceRowEntity and finds the row by ownerId and
 * id. Thirteen SET values are bound first, then the two key values for the WHERE clause.
 */
package ru.talsanor.cases.data

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.sqlite.SQLiteStatement

private class GuestSourceRowUpdateAdapter : EntityDeleteOrUpdateAdapter<GuestSourceRowEntity>() {
  protected override fun createQuery(): String =
      "UPDATE `guest_source_rows` SET `ownerId` = ?,`id` = ?,`caseId` = ?,`sourceUrl` = ?,`rowKey` = ?,`kind` = ?,`requestId` = ?,`version` = ?,`rawJson` = ?,`phase` = ?,`targetId` = ?,`decisionJson` = ?,`updatedAtMillis` = ? WHERE `ownerId` = ? AND `id` = ?"

  protected override fun bind(statement: SQLiteStatement, entity: GuestSourceRowEntity) {
    statement.bindText(1, entity.ownerId)
    statement.bindText(2, entity.id)
    // ownerId, caseId, sourceUrl and rowKey together form a unique index. Changing them to values
    // another row already holds makes this update fail.
    statement.bindText(3, entity.caseId)
    statement.bindText(4, entity.sourceUrl)
    statement.bindText(5, entity.rowKey)
    statement.bindText(6, entity.kind)
    statement.bindText(7, entity.requestId)
    statement.bindLong(8, entity.version)
    statement.bindText(9, entity.rawJson)
    statement.bindText(10, entity.phase)
    // targetId and decisionJson match nullable columns, so each is bound as SQL NULL when absent.
    // Because every column is written, a null clears any value stored before.
    val _tmpTargetId: String? = entity.targetId
    if (_tmpTargetId == null) {
      statement.bindNull(11)
    } else {
      statement.bindText(11, _tmpTargetId)
    }
    val _tmpDecisionJson: String? = entity.decisionJson
    if (_tmpDecisionJson == null) {
      statement.bindNull(12)
    } else {
      statement.bindText(12, _tmpDecisionJson)
    }
    statement.bindLong(13, entity.updatedAtMillis)
    // The key is bound from the same fields as its SET values, so this only refreshes the row
    // already stored under that key and never renames it.
    statement.bindText(14, entity.ownerId)
    statement.bindText(15, entity.id)
  }
}
