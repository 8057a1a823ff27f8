/*
 * Rewrites an existing court_requests row from a CourtRequestEntity. The UPDATE sets all fourteen
 * columns and matches the row on ownerId and id. bind fills sixteen placeholders: the first
 * fourteen take the new values in column order, and the last two take the match key.
 */
package ru.talsanor.cases.data

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.sqlite.SQLiteStatement

internal class CourtRequestUpdateAdapter : EntityDeleteOrUpdateAdapter<CourtRequestEntity>() {
  protected override fun createQuery(): String = "UPDATE `court_requests` SET `ownerId` = ?,`id` = ?,`caseId` = ?,`kind` = ?,`generation` = ?,`sourceUrl` = ?,`bodyJson` = ?,`phase` = ?,`remoteId` = ?,`responseJson` = ?,`error` = ?,`createdAtMillis` = ?,`updatedAtMillis` = ?,`draftJson` = ? WHERE `ownerId` = ? AND `id` = ?"

  protected override fun bind(statement: SQLiteStatement, entity: CourtRequestEntity) {
    statement.bindText(1, entity.ownerId)
    statement.bindText(2, entity.id)
    statement.bindText(3, entity.caseId)
    statement.bindText(4, entity.kind)
    statement.bindText(5, entity.generation)
    statement.bindText(6, entity.sourceUrl)
    statement.bindText(7, entity.bodyJson)
    statement.bindText(8, entity.phase)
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
    // Placeholders 15 and 16 repeat the ownerId and id bound at 1 and 2, so the key columns are
    // written back with the values they already hold and a row can never move to a new key here.
    // An entity whose key has no stored row changes nothing.
    statement.bindText(15, entity.ownerId)
    statement.bindText(16, entity.id)
  }
}
