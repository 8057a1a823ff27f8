/*
 * Inserts one GuestSourceRowEntity into guest_source_rows. bind fills the thirteen placeholders of
 * the INSERT in the same order as its column list, so adding or moving a column means changing
 * both the query text and the indexes below.
 */
package ru.talsanor.cases.data

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

internal class GuestSourceRowInsertAdapter : EntityInsertAdapter<GuestSourceRowEntity>() {
  protected override fun createQuery(): String = "INSERT INTO `guest_source_rows` (`ownerId`,`id`,`caseId`,`sourceUrl`,`rowKey`,`kind`,`requestId`,`version`,`rawJson`,`phase`,`targetId`,`decisionJson`,`updatedAtMillis`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?)"

  protected override fun bind(statement: SQLiteStatement, entity: GuestSourceRowEntity) {
    statement.bindText(1, entity.ownerId)
    statement.bindText(2, entity.id)
    statement.bindText(3, entity.caseId)
    statement.bindText(4, entity.sourceUrl)
    statement.bindText(5, entity.rowKey)
    statement.bindText(6, entity.kind)
    statement.bindText(7, entity.requestId)
    // version and updatedAtMillis are bound as 64-bit integers. targetId and decisionJson are the
    // only nullable values, and each becomes SQL NULL when absent.
    statement.bindLong(8, entity.version)
    statement.bindText(9, entity.rawJson)
    statement.bindText(10, entity.phase)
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
  }
}
