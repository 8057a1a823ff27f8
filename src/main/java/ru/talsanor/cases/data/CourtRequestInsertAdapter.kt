/*
 * Writes one CourtRequestEntity as a new court_requests row for Room. createQuery supplies an
 * INSERT with fourteen placeholders, and bind fills them from the entity in the same order as the
 * column list, so placeholder 1 is ownerId and 14 is draftJson. The statement has no conflict
 * clause, so a constraint clash gets SQLite's default ABORT behaviour.
 */
package ru.talsanor.cases.data

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

internal class CourtRequestInsertAdapter : EntityInsertAdapter<CourtRequestEntity>() {
  protected override fun createQuery(): String = "INSERT INTO `court_requests` (`ownerId`,`id`,`caseId`,`kind`,`generation`,`sourceUrl`,`bodyJson`,`phase`,`remoteId`,`responseJson`,`error`,`createdAtMillis`,`updatedAtMillis`,`draftJson`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

  protected override fun bind(statement: SQLiteStatement, entity: CourtRequestEntity) {
    statement.bindText(1, entity.ownerId)
    statement.bindText(2, entity.id)
    statement.bindText(3, entity.caseId)
    statement.bindText(4, entity.kind)
    statement.bindText(5, entity.generation)
    statement.bindText(6, entity.sourceUrl)
    statement.bindText(7, entity.bodyJson)
    statement.bindText(8, entity.phase)
    // remoteId, responseJson, error and draftJson are the nullable values. Each is read once into
    // a local, so the null check and the bind see the same value, and a null is stored as SQL NULL
    // rather than as text.
    val _tmpRemoteId: String? = entity.remoteId
    if (_tmpRemoteId == null) {
      statement.bindNull(9)
    } else {
      statement.bindText(9, _tmpRemoteId)
    }
    val _tmpResponseJson: String? = entity.responseJson
    if (_tmpResponseJson == null) {
      statement.bindNull(10)
    } else {
      statement.bindText(10, _tmpResponseJson)
    }
    val _tmpError: String? = entity.error
    if (_tmpError == null) {
      statement.bindNull(11)
    } else {
      statement.bindText(11, _tmpError)
    }
    statement.bindLong(12, entity.createdAtMillis)
    statement.bindLong(13, entity.updatedAtMillis)
    val _tmpDraftJson: String? = entity.draftJson
    if (_tmpDraftJson == null) {
      statement.bindNull(14)
    } else {
      statement.bindText(14, _tmpDraftJson)
    }
  }
}
