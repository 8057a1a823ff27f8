/*
 * Maps rows of a local SQLite database, opened through Room, to entity objects and back for
 * records, field values, history, sync metadata, remote shadows, an outbox of pending operations,
 * sync conflicts, court requests and guest import data. The constructor builds one statement
 * adapter per entity and write style, each pairing a SQL string with a bind method that fills the
 * placeholders in column order; the insert and put methods hand an entity to the matching adapter
 * inside a read-write transaction. Read methods prepare a SELECT, bind the owner and key
 * arguments, resolve column positions by name, turn each row into an entity and close the
 * statement in a finally block. Every query filters by ownerId except workspace(), so one owner's
 * rows do not show up in another owner's results. observeRevisions is the only method that returns
 * a Flow, which queries again whenever the records table changes.
 */
package ru.talsanor.cases.data

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.EntityUpsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

/**
 * Implements LocalDao over a single RoomDatabase and keeps no mutable state: the database and the
 * adapters are assigned once in init and only read afterwards, so every call depends only on its
 * arguments and on what is stored. The unchecked-cast suppression applies to the whole class body.
 */
@Suppress("UNCHECKED_CAST")
public class LocalDao_Impl(
  __db: RoomDatabase,
) : LocalDao {
  /**
   * Database that every method runs against: performSuspending and createFlow get connections from
   * it, and writes made through it are what the Flow from observeRevisions reacts to.
   */
  private val __db: RoomDatabase

  /**
   * The four plain insert adapters use INSERT OR REPLACE. When a new row collides with an existing
   * one on a primary key or unique constraint, SQLite deletes the old row and writes the new one
   * instead of failing. Writing the same workspace slot twice therefore leaves one row holding the
   * later ownerId.
   */
  private val __insertAdapterOfWorkspaceEntity: EntityInsertAdapter<WorkspaceEntity>
  private val __insertAdapterOfHistoryEntity: EntityInsertAdapter<HistoryEntity>
  /**
   * The outbox has two write paths. insertOperation uses this adapter, replaces a colliding row
   * and returns the row id. putOperation uses the upsert adapter further down, which falls back to
   * an update and returns nothing.
   */
  private val __insertAdapterOfSyncOutboxEntity: EntityInsertAdapter<SyncOutboxEntity>
  private val __insertAdapterOfGuestImportEntity: EntityInsertAdapter<GuestImportEntity>
  /**
   * Each upsert adapter pairs an INSERT with an UPDATE. upsert runs the insert first, and only if
   * that fails on a unique or primary-key constraint does it run the update, keyed by the WHERE
   * columns of the paired SQL. An existing row is therefore rewritten in place rather than deleted
   * and inserted again as OR REPLACE would do.
   */
  private val __upsertAdapterOfRecordEntity: EntityUpsertAdapter<RecordEntity>
  private val __upsertAdapterOfFieldValueEntity: EntityUpsertAdapter<FieldValueEntity>
  private val __upsertAdapterOfSyncMetaEntity: EntityUpsertAdapter<SyncMetaEntity>
  private val __upsertAdapterOfRemoteShadowEntity: EntityUpsertAdapter<RemoteShadowEntity>
  private val __upsertAdapterOfSyncOutboxEntity: EntityUpsertAdapter<SyncOutboxEntity>
  private val __upsertAdapterOfSyncConflictEntity: EntityUpsertAdapter<SyncConflictEntity>
  private val __upsertAdapterOfCourtRequestEntity: EntityUpsertAdapter<CourtRequestEntity>
  private val __upsertAdapterOfGuestSourceRowEntity: EntityUpsertAdapter<GuestSourceRowEntity>
  /**
   * Adapters are created once per DAO instance. Every bind method must supply its values in
   * exactly the column order of its SQL string: positions are 1-based, and a shift by one would
   * write each value into its neighbour's column or fail on a type or NOT NULL check.
   */
  init {
    this.__db = __db
    this.__insertAdapterOfWorkspaceEntity = object : EntityInsertAdapter<WorkspaceEntity>() {
      // workspace() only ever reads slot 1. A WorkspaceEntity written here with any other slot is
      // stored but never returned by that read.
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `workspace` (`slot`,`ownerId`) VALUES (?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: WorkspaceEntity) {
        // slot is an Int in the entity and is widened to Long for bindLong; workspace() narrows it
        // back with toInt().
        statement.bindLong(1, entity.slot.toLong())
        statement.bindText(2, entity.ownerId)
      }
    }
    this.__insertAdapterOfHistoryEntity = object : EntityInsertAdapter<HistoryEntity>() {
      // nullif(?, 0) turns a bound 0 into SQL NULL and leaves any other value as it is. A
      // HistoryEntity with localSequence 0 is stored with NULL in that column, which SQLite fills
      // with a fresh rowid when the column is an INTEGER PRIMARY KEY. A value such as 17 is stored
      // as 17.
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `history` (`localSequence`,`ownerId`,`id`,`entityKind`,`entityId`,`caseId`,`entityRevision`,`atMillis`,`operationId`,`summary`,`changesJson`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: HistoryEntity) {
        // localSequence is bound exactly as the entity holds it. The nullif in the SQL, not this
        // code, decides whether 0 becomes NULL.
        statement.bindLong(1, entity.localSequence)
        statement.bindText(2, entity.ownerId)
        statement.bindText(3, entity.id)
        statement.bindText(4, entity.entityKind)
        statement.bindText(5, entity.entityId)
        // Nullable columns are copied to a local value and branch explicitly, because bindText
        // takes only a non-null String. A null caseId is bound as SQL NULL, and history() reads it
        // back as null through isNull.
        val _tmpCaseId: String? = entity.caseId
        if (_tmpCaseId == null) {
          statement.bindNull(6)
        } else {
          statement.bindText(6, _tmpCaseId)
        }
        statement.bindLong(7, entity.entityRevision)
        statement.bindLong(8, entity.atMillis)
        statement.bindText(9, entity.operationId)
        statement.bindText(10, entity.summary)
        statement.bindText(11, entity.changesJson)
      }
    }
    this.__insertAdapterOfSyncOutboxEntity = object : EntityInsertAdapter<SyncOutboxEntity>() {
      // Same nullif rule on sequence as for history, so a sequence of 0 lets the database pick the
      // value. outbox() sorts by sequence, so the value the row ends up with here decides where
      // the operation appears in that list.
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `sync_outbox` (`sequence`,`ownerId`,`operationId`,`kind`,`entityId`,`parentId`,`action`,`intentJson`,`beforeJson`,`baseRevision`,`baseFieldsJson`,`dependenciesJson`,`frozenJson`,`requestPath`,`status`,`resultJson`,`error`,`expectedGeneration`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: SyncOutboxEntity) {
        // Eighteen values follow the column list of the query in order. Seven of them may be NULL:
        // parentId, beforeJson, frozenJson, requestPath, resultJson, error and expectedGeneration.
        // The rest are bound directly and must not be null in the entity.
        statement.bindLong(1, entity.sequence)
        statement.bindText(2, entity.ownerId)
        statement.bindText(3, entity.operationId)
        statement.bindText(4, entity.kind)
        statement.bindText(5, entity.entityId)
        val _tmpParentId: String? = entity.parentId
        if (_tmpParentId == null) {
          statement.bindNull(6)
        } else {
          statement.bindText(6, _tmpParentId)
        }
        statement.bindText(7, entity.action)
        statement.bindText(8, entity.intentJson)
        val _tmpBeforeJson: String? = entity.beforeJson
        if (_tmpBeforeJson == null) {
          statement.bindNull(9)
        } else {
          statement.bindText(9, _tmpBeforeJson)
        }
        statement.bindLong(10, entity.baseRevision)
        statement.bindText(11, entity.baseFieldsJson)
        statement.bindText(12, entity.dependenciesJson)
        val _tmpFrozenJson: String? = entity.frozenJson
        if (_tmpFrozenJson == null) {
          statement.bindNull(13)
        } else {
          statement.bindText(13, _tmpFrozenJson)
        }
        val _tmpRequestPath: String? = entity.requestPath
        if (_tmpRequestPath == null) {
          statement.bindNull(14)
        } else {
          statement.bindText(14, _tmpRequestPath)
        }
        // status is bound as plain text. No query in this DAO filters on it, so every status value
        // is stored and returned alike.
        statement.bindText(15, entity.status)
        val _tmpResultJson: String? = entity.resultJson
        if (_tmpResultJson == null) {
          statement.bindNull(16)
        } else {
          statement.bindText(16, _tmpResultJson)
        }
        val _tmpError: String? = entity.error
        if (_tmpError == null) {
          statement.bindNull(17)
        } else {
          statement.bindText(17, _tmpError)
        }
        // expectedGeneration is bound as text, the same type as the generation column of sync_meta
        // and court_requests.
        val _tmpExpectedGeneration: String? = entity.expectedGeneration
        if (_tmpExpectedGeneration == null) {
          statement.bindNull(18)
        } else {
          statement.bindText(18, _tmpExpectedGeneration)
        }
      }
    }
    this.__insertAdapterOfGuestImportEntity = object : EntityInsertAdapter<GuestImportEntity>() {
      // All seven guest import columns are non-null in the entity, and importedAtMillis is the
      // only numeric one. guestImports() reads these rows back sorted by kind and sourceId.
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `guest_imports` (`ownerId`,`sourceOwnerId`,`kind`,`sourceId`,`targetId`,`sourceFingerprint`,`importedAtMillis`) VALUES (?,?,?,?,?,?,?)"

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
    // Insert half of putRecord, writing all seven record columns. If this insert hits a key
    // constraint, the paired update below rewrites the row whose ownerId and id match, setting
    // ownerId and id to the same values they already hold.
    this.__upsertAdapterOfRecordEntity = EntityUpsertAdapter<RecordEntity>(object : EntityInsertAdapter<RecordEntity>() {
      protected override fun createQuery(): String = "INSERT INTO `records` (`ownerId`,`id`,`kind`,`parentId`,`revision`,`deleted`,`payload`) VALUES (?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: RecordEntity) {
        statement.bindText(1, entity.ownerId)
        statement.bindText(2, entity.id)
        statement.bindText(3, entity.kind)
        val _tmpParentId: String? = entity.parentId
        if (_tmpParentId == null) {
          statement.bindNull(4)
        } else {
          statement.bindText(4, _tmpParentId)
        }
        statement.bindLong(5, entity.revision)
        // The deleted flag is stored as 1 or 0. The read methods turn any nonzero value back into
        // true.
        val _tmp: Int = if (entity.deleted) 1 else 0
        statement.bindLong(6, _tmp.toLong())
        statement.bindText(7, entity.payload)
      }
    }, object : EntityDeleteOrUpdateAdapter<RecordEntity>() {
      // The update binds nine values: the seven new column values, then ownerId and id again for
      // the WHERE clause, so the entity's own key selects the row it overwrites. If no row has
      // that key, the statement changes nothing.
      protected override fun createQuery(): String = "UPDATE `records` SET `ownerId` = ?,`id` = ?,`kind` = ?,`parentId` = ?,`revision` = ?,`deleted` = ?,`payload` = ? WHERE `ownerId` = ? AND `id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: RecordEntity) {
        statement.bindText(1, entity.ownerId)
        statement.bindText(2, entity.id)
        statement.bindText(3, entity.kind)
        val _tmpParentId: String? = entity.parentId
        if (_tmpParentId == null) {
          statement.bindNull(4)
        } else {
          statement.bindText(4, _tmpParentId)
        }
        statement.bindLong(5, entity.revision)
        val _tmp: Int = if (entity.deleted) 1 else 0
        statement.bindLong(6, _tmp.toLong())
        statement.bindText(7, entity.payload)
        // Positions 8 and 9 repeat the key for the WHERE clause. Moving or dropping them would
        // make the update touch the wrong row or none at all.
        statement.bindText(8, entity.ownerId)
        statement.bindText(9, entity.id)
      }
    })
    // putValue matches an existing row only through the update's ownerId and id. value() finds
    // rows by owner, definition and target instead, so it is the id carried by an entity that
    // decides which stored row an upsert rewrites.
    this.__upsertAdapterOfFieldValueEntity = EntityUpsertAdapter<FieldValueEntity>(object : EntityInsertAdapter<FieldValueEntity>() {
      protected override fun createQuery(): String = "INSERT INTO `field_values` (`ownerId`,`id`,`definitionId`,`targetKind`,`targetId`,`revision`,`deleted`,`valueJson`) VALUES (?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: FieldValueEntity) {
        statement.bindText(1, entity.ownerId)
        statement.bindText(2, entity.id)
        statement.bindText(3, entity.definitionId)
        statement.bindText(4, entity.targetKind)
        statement.bindText(5, entity.targetId)
        statement.bindLong(6, entity.revision)
        // Same 1 or 0 encoding of deleted as for records. valuesUsing() depends on it by filtering
        // on deleted=0.
        val _tmp: Int = if (entity.deleted) 1 else 0
        statement.bindLong(7, _tmp.toLong())
        statement.bindText(8, entity.valueJson)
      }
    }, object : EntityDeleteOrUpdateAdapter<FieldValueEntity>() {
      // Ten values: eight new column values followed by ownerId and id for the WHERE clause.
      protected override fun createQuery(): String = "UPDATE `field_values` SET `ownerId` = ?,`id` = ?,`definitionId` = ?,`targetKind` = ?,`targetId` = ?,`revision` = ?,`deleted` = ?,`valueJson` = ? WHERE `ownerId` = ? AND `id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: FieldValueEntity) {
        statement.bindText(1, entity.ownerId)
        statement.bindText(2, entity.id)
        statement.bindText(3, entity.definitionId)
        statement.bindText(4, entity.targetKind)
        statement.bindText(5, entity.targetId)
        statement.bindLong(6, entity.revision)
        val _tmp: Int = if (entity.deleted) 1 else 0
        statement.bindLong(7, _tmp.toLong())
        statement.bindText(8, entity.valueJson)
        statement.bindText(9, entity.ownerId)
        statement.bindText(10, entity.id)
      }
    })
    // Insert half of putSyncMeta. Four of its eight columns are nullable: cursor,
    // lastSyncedAtMillis, error and generation.
    this.__upsertAdapterOfSyncMetaEntity = EntityUpsertAdapter<SyncMetaEntity>(object : EntityInsertAdapter<SyncMetaEntity>() {
      protected override fun createQuery(): String = "INSERT INTO `sync_meta` (`ownerId`,`origin`,`cursor`,`bootstrapped`,`lastSyncedAtMillis`,`error`,`revision`,`generation`) VALUES (?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: SyncMetaEntity) {
        statement.bindText(1, entity.ownerId)
        statement.bindText(2, entity.origin)
        val _tmpCursor: String? = entity.cursor
        if (_tmpCursor == null) {
          statement.bindNull(3)
        } else {
          statement.bindText(3, _tmpCursor)
        }
        // bootstrapped is stored as 1 or 0, like the deleted flags elsewhere.
        val _tmp: Int = if (entity.bootstrapped) 1 else 0
        statement.bindLong(4, _tmp.toLong())
        // lastSyncedAtMillis is the only nullable number in this entity. It goes to bindLong when
        // present and to bindNull when absent, so a missing time stays NULL instead of 0.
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
    }, object : EntityDeleteOrUpdateAdapter<SyncMetaEntity>() {
      // The WHERE clause holds only ownerId, so a put for an owner that already has a row rewrites
      // that owner's row. syncMeta(ownerId) reads it back by the same single key.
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
        val _tmp: Int = if (entity.bootstrapped) 1 else 0
        statement.bindLong(4, _tmp.toLong())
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
        // Position 9 is the key for the WHERE clause, after eight column values that start with
        // ownerId itself.
        statement.bindText(9, entity.ownerId)
      }
    })
    // Remote shadows use a three-part key of ownerId, kind and id, both in this update and in
    // shadow(). As far as these queries go, the same id under two kinds is two separate rows.
    this.__upsertAdapterOfRemoteShadowEntity = EntityUpsertAdapter<RemoteShadowEntity>(object : EntityInsertAdapter<RemoteShadowEntity>() {
      protected override fun createQuery(): String = "INSERT INTO `remote_shadows` (`ownerId`,`kind`,`id`,`revision`,`deleted`,`json`) VALUES (?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: RemoteShadowEntity) {
        statement.bindText(1, entity.ownerId)
        statement.bindText(2, entity.kind)
        statement.bindText(3, entity.id)
        statement.bindLong(4, entity.revision)
        val _tmp: Int = if (entity.deleted) 1 else 0
        statement.bindLong(5, _tmp.toLong())
        statement.bindText(6, entity.json)
      }
    }, object : EntityDeleteOrUpdateAdapter<RemoteShadowEntity>() {
      // Nine values: six new column values, then the three key columns at positions 7 to 9 in the
      // same order as the WHERE clause.
      protected override fun createQuery(): String = "UPDATE `remote_shadows` SET `ownerId` = ?,`kind` = ?,`id` = ?,`revision` = ?,`deleted` = ?,`json` = ? WHERE `ownerId` = ? AND `kind` = ? AND `id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: RemoteShadowEntity) {
        statement.bindText(1, entity.ownerId)
        statement.bindText(2, entity.kind)
        statement.bindText(3, entity.id)
        statement.bindLong(4, entity.revision)
        val _tmp: Int = if (entity.deleted) 1 else 0
        statement.bindLong(5, _tmp.toLong())
        statement.bindText(6, entity.json)
        statement.bindText(7, entity.ownerId)
        statement.bindText(8, entity.kind)
        statement.bindText(9, entity.id)
      }
    })
    // Insert half of putOperation. It uses the same SQL and binding as the plain outbox insert
    // above, including nullif on sequence. The difference is what happens on a conflict: this
    // adapter falls back to an update, while the other replaces the row.
    this.__upsertAdapterOfSyncOutboxEntity = EntityUpsertAdapter<SyncOutboxEntity>(object : EntityInsertAdapter<SyncOutboxEntity>() {
      protected override fun createQuery(): String = "INSERT INTO `sync_outbox` (`sequence`,`ownerId`,`operationId`,`kind`,`entityId`,`parentId`,`action`,`intentJson`,`beforeJson`,`baseRevision`,`baseFieldsJson`,`dependenciesJson`,`frozenJson`,`requestPath`,`status`,`resultJson`,`error`,`expectedGeneration`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: SyncOutboxEntity) {
        statement.bindLong(1, entity.sequence)
        statement.bindText(2, entity.ownerId)
        statement.bindText(3, entity.operationId)
        statement.bindText(4, entity.kind)
        statement.bindText(5, entity.entityId)
        val _tmpParentId: String? = entity.parentId
        if (_tmpParentId == null) {
          statement.bindNull(6)
        } else {
          statement.bindText(6, _tmpParentId)
        }
        statement.bindText(7, entity.action)
        statement.bindText(8, entity.intentJson)
        val _tmpBeforeJson: String? = entity.beforeJson
        if (_tmpBeforeJson == null) {
          statement.bindNull(9)
        } else {
          statement.bindText(9, _tmpBeforeJson)
        }
        statement.bindLong(10, entity.baseRevision)
        statement.bindText(11, entity.baseFieldsJson)
        statement.bindText(12, entity.dependenciesJson)
        val _tmpFrozenJson: String? = entity.frozenJson
        if (_tmpFrozenJson == null) {
          statement.bindNull(13)
        } else {
          statement.bindText(13, _tmpFrozenJson)
        }
        val _tmpRequestPath: String? = entity.requestPath
        if (_tmpRequestPath == null) {
          statement.bindNull(14)
        } else {
          statement.bindText(14, _tmpRequestPath)
        }
        statement.bindText(15, entity.status)
        val _tmpResultJson: String? = entity.resultJson
        if (_tmpResultJson == null) {
          statement.bindNull(16)
        } else {
          statement.bindText(16, _tmpResultJson)
        }
        val _tmpError: String? = entity.error
        if (_tmpError == null) {
          statement.bindNull(17)
        } else {
          statement.bindText(17, _tmpError)
        }
        val _tmpExpectedGeneration: String? = entity.expectedGeneration
        if (_tmpExpectedGeneration == null) {
          statement.bindNull(18)
        } else {
          statement.bindText(18, _tmpExpectedGeneration)
        }
      }
    }, object : EntityDeleteOrUpdateAdapter<SyncOutboxEntity>() {
      // The update is keyed by ownerId and operationId, not by sequence. It sets sequence to the
      // entity's value at position 1 without nullif. For example, an entity read through
      // operation() carries its stored sequence, say 12, and writing it back through putOperation
      // keeps 12.
      protected override fun createQuery(): String = "UPDATE `sync_outbox` SET `sequence` = ?,`ownerId` = ?,`operationId` = ?,`kind` = ?,`entityId` = ?,`parentId` = ?,`action` = ?,`intentJson` = ?,`beforeJson` = ?,`baseRevision` = ?,`baseFieldsJson` = ?,`dependenciesJson` = ?,`frozenJson` = ?,`requestPath` = ?,`status` = ?,`resultJson` = ?,`error` = ?,`expectedGeneration` = ? WHERE `ownerId` = ? AND `operationId` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: SyncOutboxEntity) {
        statement.bindLong(1, entity.sequence)
        statement.bindText(2, entity.ownerId)
        statement.bindText(3, entity.operationId)
        statement.bindText(4, entity.kind)
        statement.bindText(5, entity.entityId)
        val _tmpParentId: String? = entity.parentId
        if (_tmpParentId == null) {
          statement.bindNull(6)
        } else {
          statement.bindText(6, _tmpParentId)
        }
        statement.bindText(7, entity.action)
        statement.bindText(8, entity.intentJson)
        val _tmpBeforeJson: String? = entity.beforeJson
        if (_tmpBeforeJson == null) {
          statement.bindNull(9)
        } else {
          statement.bindText(9, _tmpBeforeJson)
        }
        statement.bindLong(10, entity.baseRevision)
        statement.bindText(11, entity.baseFieldsJson)
        statement.bindText(12, entity.dependenciesJson)
        val _tmpFrozenJson: String? = entity.frozenJson
        if (_tmpFrozenJson == null) {
          statement.bindNull(13)
        } else {
          statement.bindText(13, _tmpFrozenJson)
        }
        val _tmpRequestPath: String? = entity.requestPath
        if (_tmpRequestPath == null) {
          statement.bindNull(14)
        } else {
          statement.bindText(14, _tmpRequestPath)
        }
        statement.bindText(15, entity.status)
        val _tmpResultJson: String? = entity.resultJson
        if (_tmpResultJson == null) {
          statement.bindNull(16)
        } else {
          statement.bindText(16, _tmpResultJson)
        }
        val _tmpError: String? = entity.error
        if (_tmpError == null) {
          statement.bindNull(17)
        } else {
          statement.bindText(17, _tmpError)
        }
        val _tmpExpectedGeneration: String? = entity.expectedGeneration
        if (_tmpExpectedGeneration == null) {
          statement.bindNull(18)
        } else {
          statement.bindText(18, _tmpExpectedGeneration)
        }
        // Positions 19 and 20 carry the key. ownerId and operationId are also written as column
        // values at positions 2 and 3, with the same values.
        statement.bindText(19, entity.ownerId)
        statement.bindText(20, entity.operationId)
      }
    })
    // Conflicts have the same key shape as the outbox, ownerId plus operationId. conflict(ownerId,
    // id) and operation(ownerId, id) both take an operationId as their second argument.
    this.__upsertAdapterOfSyncConflictEntity = EntityUpsertAdapter<SyncConflictEntity>(object : EntityInsertAdapter<SyncConflictEntity>() {
      protected override fun createQuery(): String = "INSERT INTO `sync_conflicts` (`ownerId`,`operationId`,`serverId`,`kind`,`entityId`,`caseId`,`code`,`message`,`attemptedJson`,`currentJson`,`revision`,`serverRevision`,`status`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: SyncConflictEntity) {
        statement.bindText(1, entity.ownerId)
        statement.bindText(2, entity.operationId)
        // serverId and caseId may be null. revision and serverRevision are two separate longs,
        // both written as given.
        val _tmpServerId: String? = entity.serverId
        if (_tmpServerId == null) {
          statement.bindNull(3)
        } else {
          statement.bindText(3, _tmpServerId)
        }
        statement.bindText(4, entity.kind)
        statement.bindText(5, entity.entityId)
        val _tmpCaseId: String? = entity.caseId
        if (_tmpCaseId == null) {
          statement.bindNull(6)
        } else {
          statement.bindText(6, _tmpCaseId)
        }
        statement.bindText(7, entity.code)
        statement.bindText(8, entity.message)
        statement.bindText(9, entity.attemptedJson)
        statement.bindText(10, entity.currentJson)
        statement.bindLong(11, entity.revision)
        statement.bindLong(12, entity.serverRevision)
        statement.bindText(13, entity.status)
      }
    }, object : EntityDeleteOrUpdateAdapter<SyncConflictEntity>() {
      // Fifteen values: thirteen column values, then ownerId and operationId for the WHERE clause.
      protected override fun createQuery(): String = "UPDATE `sync_conflicts` SET `ownerId` = ?,`operationId` = ?,`serverId` = ?,`kind` = ?,`entityId` = ?,`caseId` = ?,`code` = ?,`message` = ?,`attemptedJson` = ?,`currentJson` = ?,`revision` = ?,`serverRevision` = ?,`status` = ? WHERE `ownerId` = ? AND `operationId` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: SyncConflictEntity) {
        statement.bindText(1, entity.ownerId)
        statement.bindText(2, entity.operationId)
        val _tmpServerId: String? = entity.serverId
        if (_tmpServerId == null) {
          statement.bindNull(3)
        } else {
          statement.bindText(3, _tmpServerId)
        }
        statement.bindText(4, entity.kind)
        statement.bindText(5, entity.entityId)
        val _tmpCaseId: String? = entity.caseId
        if (_tmpCaseId == null) {
          statement.bindNull(6)
        } else {
          statement.bindText(6, _tmpCaseId)
        }
        statement.bindText(7, entity.code)
        statement.bindText(8, entity.message)
        statement.bindText(9, entity.attemptedJson)
        statement.bindText(10, entity.currentJson)
        statement.bindLong(11, entity.revision)
        statement.bindLong(12, entity.serverRevision)
        statement.bindText(13, entity.status)
        statement.bindText(14, entity.ownerId)
        statement.bindText(15, entity.operationId)
      }
    })
    // Court requests have four nullable text columns: remoteId, responseJson, error and draftJson.
    // The update below also rewrites createdAtMillis, so a put carrying a new creation time
    // replaces the stored one and can move the row within courtRequests(), which sorts by that
    // column.
    this.__upsertAdapterOfCourtRequestEntity = EntityUpsertAdapter<CourtRequestEntity>(object : EntityInsertAdapter<CourtRequestEntity>() {
      protected override fun createQuery(): String = "INSERT INTO `court_requests` (`ownerId`,`id`,`caseId`,`kind`,`generation`,`sourceUrl`,`bodyJson`,`phase`,`remoteId`,`responseJson`,`error`,`createdAtMillis`,`updatedAtMillis`,`draftJson`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: CourtRequestEntity) {
        statement.bindText(1, entity.ownerId)
        statement.bindText(2, entity.id)
        statement.bindText(3, entity.caseId)
        statement.bindText(4, entity.kind)
        // generation is non-null text here, whereas the generation column of sync_meta is
        // nullable.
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
      }
    }, object : EntityDeleteOrUpdateAdapter<CourtRequestEntity>() {
      // Sixteen values: fourteen column values, then ownerId and id for the WHERE clause.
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
        statement.bindText(15, entity.ownerId)
        statement.bindText(16, entity.id)
      }
    })
    // Guest source rows have two nullable columns, targetId and decisionJson. Apart from
    // updatedAtMillis, version is the only numeric field, and updatedAtMillis is the first sort
    // key of guestSourceRows().
    this.__upsertAdapterOfGuestSourceRowEntity = EntityUpsertAdapter<GuestSourceRowEntity>(object : EntityInsertAdapter<GuestSourceRowEntity>() {
      protected override fun createQuery(): String = "INSERT INTO `guest_source_rows` (`ownerId`,`id`,`caseId`,`sourceUrl`,`rowKey`,`kind`,`requestId`,`version`,`rawJson`,`phase`,`targetId`,`decisionJson`,`updatedAtMillis`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: GuestSourceRowEntity) {
        statement.bindText(1, entity.ownerId)
        statement.bindText(2, entity.id)
        statement.bindText(3, entity.caseId)
        statement.bindText(4, entity.sourceUrl)
        statement.bindText(5, entity.rowKey)
        statement.bindText(6, entity.kind)
        statement.bindText(7, entity.requestId)
        // version is bound as a long as given. Nothing in this DAO compares or increments it.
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
    }, object : EntityDeleteOrUpdateAdapter<GuestSourceRowEntity>() {
      // Fifteen values: thirteen column values, then ownerId and id for the WHERE clause.
      protected override fun createQuery(): String = "UPDATE `guest_source_rows` SET `ownerId` = ?,`id` = ?,`caseId` = ?,`sourceUrl` = ?,`rowKey` = ?,`kind` = ?,`requestId` = ?,`version` = ?,`rawJson` = ?,`phase` = ?,`targetId` = ?,`decisionJson` = ?,`updatedAtMillis` = ? WHERE `ownerId` = ? AND `id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: GuestSourceRowEntity) {
        statement.bindText(1, entity.ownerId)
        statement.bindText(2, entity.id)
        statement.bindText(3, entity.caseId)
        statement.bindText(4, entity.sourceUrl)
        statement.bindText(5, entity.rowKey)
        statement.bindText(6, entity.kind)
        statement.bindText(7, entity.requestId)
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
        // Positions 14 and 15 repeat the key. They must match the order ownerId, id of the WHERE
        // clause.
        statement.bindText(14, entity.ownerId)
        statement.bindText(15, entity.id)
      }
    })
  }

  /**
   * Write methods call performSuspending with read-only false and transaction true. Each single
   * insert or upsert therefore runs in its own write transaction on a connection Room supplies,
   * suspending the caller instead of blocking it. Constraint failures other than the ones the
   * adapter itself handles reach the caller as exceptions.
   */
  public override suspend fun insertWorkspace(`value`: WorkspaceEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfWorkspaceEntity.insert(_connection, value)
  }

  /**
   * A history row passed with localSequence 0 gets its value from the database through the nullif
   * in the adapter. history() lists rows with the largest localSequence first.
   */
  public override suspend fun insertHistory(`value`: HistoryEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfHistoryEntity.insert(_connection, value)
  }

  /**
   * insertAndReturnId returns the rowid SQLite reports for the row just written. When sequence is
   * the table's INTEGER PRIMARY KEY, that rowid is the sequence the database chose for an entity
   * passed with 0, which the caller cannot learn any other way from this method.
   */
  public override suspend fun insertOperation(`value`: SyncOutboxEntity): Long = performSuspending(__db, false, true) { _connection ->
    val _result: Long = __insertAdapterOfSyncOutboxEntity.insertAndReturnId(_connection, value)
    _result
  }

  /**
   * Plain insert with replace semantics. The entity is written as given, with no column derived by
   * the database.
   */
  public override suspend fun insertGuestImport(`value`: GuestImportEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfGuestImportEntity.insert(_connection, value)
  }

  /**
   * Goes through the record upsert adapter. Because the write runs through the Room database, the
   * records table is marked as changed and the Flow from observeRevisions queries again.
   */
  public override suspend fun putRecord(`value`: RecordEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __upsertAdapterOfRecordEntity.upsert(_connection, value)
  }

  /**
   * Upserts one field value keyed by ownerId and id. A value that is only marked deleted stays in
   * the table and still appears in values() and value().
   */
  public override suspend fun putValue(`value`: FieldValueEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __upsertAdapterOfFieldValueEntity.upsert(_connection, value)
  }

  /**
   * Upserts the owner's single sync_meta row. Every column is overwritten, so a caller that
   * changes one field must pass the others as currently stored.
   */
  public override suspend fun putSyncMeta(`value`: SyncMetaEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __upsertAdapterOfSyncMetaEntity.upsert(_connection, value)
  }

  /**
   * Upserts one shadow under its three-part key. clearShadows and clearShadowKind are the only
   * removals for this table.
   */
  public override suspend fun putShadow(`value`: RemoteShadowEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __upsertAdapterOfRemoteShadowEntity.upsert(_connection, value)
  }

  /**
   * Unlike insertOperation, returns nothing. On a key conflict it updates the row matched by
   * ownerId and operationId instead of replacing it.
   */
  public override suspend fun putOperation(`value`: SyncOutboxEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __upsertAdapterOfSyncOutboxEntity.upsert(_connection, value)
  }

  /**
   * Upserts one conflict keyed by ownerId and operationId. Nothing in this DAO deletes conflicts,
   * so a resolved one stays unless its status is rewritten through this method.
   */
  public override suspend fun putConflict(`value`: SyncConflictEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __upsertAdapterOfSyncConflictEntity.upsert(_connection, value)
  }

  /**
   * Upserts one court request by ownerId and id, rewriting all fourteen columns on an update.
   */
  public override suspend fun putCourtRequest(`value`: CourtRequestEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __upsertAdapterOfCourtRequestEntity.upsert(_connection, value)
  }

  /**
   * Upserts one guest source row by ownerId and id. A changed updatedAtMillis moves the row within
   * guestSourceRows().
   */
  public override suspend fun putGuestSourceRow(`value`: GuestSourceRowEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __upsertAdapterOfGuestSourceRowEntity.upsert(_connection, value)
  }

  /**
   * Reads the workspace row at slot 1, the only slot this DAO queries. Read methods call
   * performSuspending with read-only true and no transaction. Returns null when no such row
   * exists; if more than one row matches, only the first is read, because step() runs once.
   */
  public override suspend fun workspace(): WorkspaceEntity? {
    val _sql: String = "SELECT * FROM workspace WHERE slot=1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Column positions are looked up by name once per call, before stepping.
        // getColumnIndexOrThrow fails the whole call if SELECT * no longer yields a column with
        // that name.
        val _columnIndexOfSlot: Int = getColumnIndexOrThrow(_stmt, "slot")
        val _columnIndexOfOwnerId: Int = getColumnIndexOrThrow(_stmt, "ownerId")
        val _result: WorkspaceEntity?
        if (_stmt.step()) {
          val _tmpSlot: Int
          // slot is read as a Long and narrowed back to Int, mirroring the widening in the insert
          // adapter.
          _tmpSlot = _stmt.getLong(_columnIndexOfSlot).toInt()
          val _tmpOwnerId: String
          _tmpOwnerId = _stmt.getText(_columnIndexOfOwnerId)
          _result = WorkspaceEntity(_tmpSlot,_tmpOwnerId)
        } else {
          _result = null
        }
        _result
      } finally {
        // finally closes the prepared statement whether mapping succeeds or throws, so no
        // statement is left open on the connection after the call.
        _stmt.close()
      }
    }
  }

  /**
   * Looks up one record by owner and id. Deleted rows are returned as well, with deleted set to
   * true, since the query does not filter on that column. Returns null only when no row has the
   * key.
   */
  public override suspend fun record(ownerId: String, id: String): RecordEntity? {
    val _sql: String = "SELECT * FROM records WHERE ownerId=? AND id=?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Arguments are bound by 1-based index in the order the ? marks appear: ownerId at 1 and
        // id at 2.
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, ownerId)
        _argIndex = 2
        _stmt.bindText(_argIndex, id)
        val _columnIndexOfOwnerId: Int = getColumnIndexOrThrow(_stmt, "ownerId")
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfKind: Int = getColumnIndexOrThrow(_stmt, "kind")
        val _columnIndexOfParentId: Int = getColumnIndexOrThrow(_stmt, "parentId")
        val _columnIndexOfRevision: Int = getColumnIndexOrThrow(_stmt, "revision")
        val _columnIndexOfDeleted: Int = getColumnIndexOrThrow(_stmt, "deleted")
        val _columnIndexOfPayload: Int = getColumnIndexOrThrow(_stmt, "payload")
        val _result: RecordEntity?
        if (_stmt.step()) {
          val _tmpOwnerId: String
          _tmpOwnerId = _stmt.getText(_columnIndexOfOwnerId)
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpKind: String
          _tmpKind = _stmt.getText(_columnIndexOfKind)
          // parentId is the only nullable record column. isNull is checked first, so a stored NULL
          // becomes Kotlin null and getText is only called for real values.
          val _tmpParentId: String?
          if (_stmt.isNull(_columnIndexOfParentId)) {
            _tmpParentId = null
          } else {
            _tmpParentId = _stmt.getText(_columnIndexOfParentId)
          }
          val _tmpRevision: Long
          _tmpRevision = _stmt.getLong(_columnIndexOfRevision)
          val _tmpDeleted: Boolean
          // The stored integer flag becomes a Boolean by comparing it with zero: 0 gives false,
          // while 1 or any other nonzero value gives true.
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfDeleted).toInt()
          _tmpDeleted = _tmp != 0
          val _tmpPayload: String
          _tmpPayload = _stmt.getText(_columnIndexOfPayload)
          _result = RecordEntity(_tmpOwnerId,_tmpId,_tmpKind,_tmpParentId,_tmpRevision,_tmpDeleted,_tmpPayload)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns every record of the owner, deleted ones included, sorted by id. An owner with no
   * records gets an empty list, not null.
   */
  public override suspend fun records(ownerId: String): List<RecordEntity> {
    val _sql: String = "SELECT * FROM records WHERE ownerId=? ORDER BY id"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, ownerId)
        val _columnIndexOfOwnerId: Int = getColumnIndexOrThrow(_stmt, "ownerId")
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfKind: Int = getColumnIndexOrThrow(_stmt, "kind")
        val _columnIndexOfParentId: Int = getColumnIndexOrThrow(_stmt, "parentId")
        val _columnIndexOfRevision: Int = getColumnIndexOrThrow(_stmt, "revision")
        val _columnIndexOfDeleted: Int = getColumnIndexOrThrow(_stmt, "deleted")
        val _columnIndexOfPayload: Int = getColumnIndexOrThrow(_stmt, "payload")
        // The list grows as step() advances and stops when step() returns false after the last
        // row.
        val _result: MutableList<RecordEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: RecordEntity
          val _tmpOwnerId: String
          _tmpOwnerId = _stmt.getText(_columnIndexOfOwnerId)
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpKind: String
          _tmpKind = _stmt.getText(_columnIndexOfKind)
          val _tmpParentId: String?
          if (_stmt.isNull(_columnIndexOfParentId)) {
            _tmpParentId = null
          } else {
            _tmpParentId = _stmt.getText(_columnIndexOfParentId)
          }
          val _tmpRevision: Long
          _tmpRevision = _stmt.getLong(_columnIndexOfRevision)
          val _tmpDeleted: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfDeleted).toInt()
          _tmpDeleted = _tmp != 0
          val _tmpPayload: String
          _tmpPayload = _stmt.getText(_columnIndexOfPayload)
          // Constructor arguments follow the entity's parameter order, which matches the column
          // order of the adapter SQL. Adding a column means changing this call, both bind methods
          // and both SQL strings together.
          _item = RecordEntity(_tmpOwnerId,_tmpId,_tmpKind,_tmpParentId,_tmpRevision,_tmpDeleted,_tmpPayload)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns a Flow instead of a one-time result. createFlow runs the query when the Flow is
   * collected and again each time the records table is reported changed, emitting the fresh list.
   * For example, an owner with records a at revision 3 and b at revision 5 emits [3, 5]; after
   * putRecord raises b to 6, it emits [3, 6].
   */
  public override fun observeRevisions(ownerId: String): Flow<List<Long>> {
    val _sql: String = "SELECT revision FROM records WHERE ownerId=? ORDER BY id"
    // The table array lists the tables this Flow listens to. A query that also read another table
    // would need that name here, or changes to it would not trigger a new emission.
    return createFlow(__db, false, arrayOf("records")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, ownerId)
        val _result: MutableList<Long> = mutableListOf()
        while (_stmt.step()) {
          val _item: Long
          // The query selects only revision, so the value is read from column 0 by position
          // instead of through a name lookup.
          _item = _stmt.getLong(0)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * All field values of the owner sorted by id, including those marked deleted.
   */
  public override suspend fun values(ownerId: String): List<FieldValueEntity> {
    val _sql: String = "SELECT * FROM field_values WHERE ownerId=? ORDER BY id"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, ownerId)
        val _columnIndexOfOwnerId: Int = getColumnIndexOrThrow(_stmt, "ownerId")
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfDefinitionId: Int = getColumnIndexOrThrow(_stmt, "definitionId")
        val _columnIndexOfTargetKind: Int = getColumnIndexOrThrow(_stmt, "targetKind")
        val _columnIndexOfTargetId: Int = getColumnIndexOrThrow(_stmt, "targetId")
        val _columnIndexOfRevision: Int = getColumnIndexOrThrow(_stmt, "revision")
        val _columnIndexOfDeleted: Int = getColumnIndexOrThrow(_stmt, "deleted")
        val _columnIndexOfValueJson: Int = getColumnIndexOrThrow(_stmt, "valueJson")
        val _result: MutableList<FieldValueEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: FieldValueEntity
          val _tmpOwnerId: String
          _tmpOwnerId = _stmt.getText(_columnIndexOfOwnerId)
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpDefinitionId: String
          _tmpDefinitionId = _stmt.getText(_columnIndexOfDefinitionId)
          val _tmpTargetKind: String
          _tmpTargetKind = _stmt.getText(_columnIndexOfTargetKind)
          val _tmpTargetId: String
          _tmpTargetId = _stmt.getText(_columnIndexOfTargetId)
          val _tmpRevision: Long
          _tmpRevision = _stmt.getLong(_columnIndexOfRevision)
          val _tmpDeleted: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfDeleted).toInt()
          _tmpDeleted = _tmp != 0
          val _tmpValueJson: String
          _tmpValueJson = _stmt.getText(_columnIndexOfValueJson)
          _item = FieldValueEntity(_tmpOwnerId,_tmpId,_tmpDefinitionId,_tmpTargetKind,_tmpTargetId,_tmpRevision,_tmpDeleted,_tmpValueJson)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Finds a field value by owner, definition and target instead of by its id. If several rows
   * share these four columns, only the first row SQLite returns is mapped; if none match, the
   * result is null. Deleted rows are not filtered out.
   */
  public override suspend fun value(
    ownerId: String,
    definitionId: String,
    targetKind: String,
    targetId: String,
  ): FieldValueEntity? {
    val _sql: String = "SELECT * FROM field_values WHERE ownerId=? AND definitionId=? AND targetKind=? AND targetId=?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Four arguments are bound at positions 1 to 4 in the order of the WHERE clause. Swapping
        // targetKind and targetId would not fail; it would simply match nothing.
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, ownerId)
        _argIndex = 2
        _stmt.bindText(_argIndex, definitionId)
        _argIndex = 3
        _stmt.bindText(_argIndex, targetKind)
        _argIndex = 4
        _stmt.bindText(_argIndex, targetId)
        val _columnIndexOfOwnerId: Int = getColumnIndexOrThrow(_stmt, "ownerId")
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfDefinitionId: Int = getColumnIndexOrThrow(_stmt, "definitionId")
        val _columnIndexOfTargetKind: Int = getColumnIndexOrThrow(_stmt, "targetKind")
        val _columnIndexOfTargetId: Int = getColumnIndexOrThrow(_stmt, "targetId")
        val _columnIndexOfRevision: Int = getColumnIndexOrThrow(_stmt, "revision")
        val _columnIndexOfDeleted: Int = getColumnIndexOrThrow(_stmt, "deleted")
        val _columnIndexOfValueJson: Int = getColumnIndexOrThrow(_stmt, "valueJson")
        val _result: FieldValueEntity?
        if (_stmt.step()) {
          val _tmpOwnerId: String
          _tmpOwnerId = _stmt.getText(_columnIndexOfOwnerId)
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpDefinitionId: String
          _tmpDefinitionId = _stmt.getText(_columnIndexOfDefinitionId)
          val _tmpTargetKind: String
          _tmpTargetKind = _stmt.getText(_columnIndexOfTargetKind)
          val _tmpTargetId: String
          _tmpTargetId = _stmt.getText(_columnIndexOfTargetId)
          val _tmpRevision: Long
          _tmpRevision = _stmt.getLong(_columnIndexOfRevision)
          val _tmpDeleted: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfDeleted).toInt()
          _tmpDeleted = _tmp != 0
          val _tmpValueJson: String
          _tmpValueJson = _stmt.getText(_columnIndexOfValueJson)
          _result = FieldValueEntity(_tmpOwnerId,_tmpId,_tmpDefinitionId,_tmpTargetKind,_tmpTargetId,_tmpRevision,_tmpDeleted,_tmpValueJson)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Lists the owner's live values for one definition: deleted=0 drops rows whose flag was stored
   * as 1. There is no ORDER BY, so the order of the returned list is not fixed by the query.
   */
  public override suspend fun valuesUsing(ownerId: String, definitionId: String):
      List<FieldValueEntity> {
    val _sql: String = "SELECT * FROM field_values WHERE ownerId=? AND definitionId=? AND deleted=0"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, ownerId)
        _argIndex = 2
        _stmt.bindText(_argIndex, definitionId)
        val _columnIndexOfOwnerId: Int = getColumnIndexOrThrow(_stmt, "ownerId")
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfDefinitionId: Int = getColumnIndexOrThrow(_stmt, "definitionId")
        val _columnIndexOfTargetKind: Int = getColumnIndexOrThrow(_stmt, "targetKind")
        val _columnIndexOfTargetId: Int = getColumnIndexOrThrow(_stmt, "targetId")
        val _columnIndexOfRevision: Int = getColumnIndexOrThrow(_stmt, "revision")
        val _columnIndexOfDeleted: Int = getColumnIndexOrThrow(_stmt, "deleted")
        val _columnIndexOfValueJson: Int = getColumnIndexOrThrow(_stmt, "valueJson")
        val _result: MutableList<FieldValueEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: FieldValueEntity
          val _tmpOwnerId: String
          _tmpOwnerId = _stmt.getText(_columnIndexOfOwnerId)
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpDefinitionId: String
          _tmpDefinitionId = _stmt.getText(_columnIndexOfDefinitionId)
          val _tmpTargetKind: String
          _tmpTargetKind = _stmt.getText(_columnIndexOfTargetKind)
          val _tmpTargetId: String
          _tmpTargetId = _stmt.getText(_columnIndexOfTargetId)
          val _tmpRevision: Long
          _tmpRevision = _stmt.getLong(_columnIndexOfRevision)
          val _tmpDeleted: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfDeleted).toInt()
          _tmpDeleted = _tmp != 0
          val _tmpValueJson: String
          _tmpValueJson = _stmt.getText(_columnIndexOfValueJson)
          _item = FieldValueEntity(_tmpOwnerId,_tmpId,_tmpDefinitionId,_tmpTargetKind,_tmpTargetId,_tmpRevision,_tmpDeleted,_tmpValueJson)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns the owner's history with the highest localSequence first. For example, entries stored
   * with sequences 3, 7 and 5 come back as 7, 5, 3.
   */
  public override suspend fun history(ownerId: String): List<HistoryEntity> {
    val _sql: String = "SELECT * FROM history WHERE ownerId=? ORDER BY localSequence DESC"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, ownerId)
        val _columnIndexOfLocalSequence: Int = getColumnIndexOrThrow(_stmt, "localSequence")
        val _columnIndexOfOwnerId: Int = getColumnIndexOrThrow(_stmt, "ownerId")
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfEntityKind: Int = getColumnIndexOrThrow(_stmt, "entityKind")
        val _columnIndexOfEntityId: Int = getColumnIndexOrThrow(_stmt, "entityId")
        val _columnIndexOfCaseId: Int = getColumnIndexOrThrow(_stmt, "caseId")
        val _columnIndexOfEntityRevision: Int = getColumnIndexOrThrow(_stmt, "entityRevision")
        val _columnIndexOfAtMillis: Int = getColumnIndexOrThrow(_stmt, "atMillis")
        val _columnIndexOfOperationId: Int = getColumnIndexOrThrow(_stmt, "operationId")
        val _columnIndexOfSummary: Int = getColumnIndexOrThrow(_stmt, "summary")
        val _columnIndexOfChangesJson: Int = getColumnIndexOrThrow(_stmt, "changesJson")
        val _result: MutableList<HistoryEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: HistoryEntity
          val _tmpLocalSequence: Long
          _tmpLocalSequence = _stmt.getLong(_columnIndexOfLocalSequence)
          val _tmpOwnerId: String
          _tmpOwnerId = _stmt.getText(_columnIndexOfOwnerId)
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpEntityKind: String
          _tmpEntityKind = _stmt.getText(_columnIndexOfEntityKind)
          val _tmpEntityId: String
          _tmpEntityId = _stmt.getText(_columnIndexOfEntityId)
          // caseId is the only nullable history column and is read back as null when stored as
          // NULL.
          val _tmpCaseId: String?
          if (_stmt.isNull(_columnIndexOfCaseId)) {
            _tmpCaseId = null
          } else {
            _tmpCaseId = _stmt.getText(_columnIndexOfCaseId)
          }
          val _tmpEntityRevision: Long
          _tmpEntityRevision = _stmt.getLong(_columnIndexOfEntityRevision)
          val _tmpAtMillis: Long
          _tmpAtMillis = _stmt.getLong(_columnIndexOfAtMillis)
          val _tmpOperationId: String
          _tmpOperationId = _stmt.getText(_columnIndexOfOperationId)
          val _tmpSummary: String
          _tmpSummary = _stmt.getText(_columnIndexOfSummary)
          val _tmpChangesJson: String
          _tmpChangesJson = _stmt.getText(_columnIndexOfChangesJson)
          // The eleven values go into HistoryEntity in the same order as the insert adapter's
          // column list.
          _item = HistoryEntity(_tmpLocalSequence,_tmpOwnerId,_tmpId,_tmpEntityKind,_tmpEntityId,_tmpCaseId,_tmpEntityRevision,_tmpAtMillis,_tmpOperationId,_tmpSummary,_tmpChangesJson)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns the owner's sync metadata row, or null if none is stored. A null result and a row with
   * bootstrapped false are distinct results.
   */
  public override suspend fun syncMeta(ownerId: String): SyncMetaEntity? {
    val _sql: String = "SELECT * FROM sync_meta WHERE ownerId=?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, ownerId)
        val _columnIndexOfOwnerId: Int = getColumnIndexOrThrow(_stmt, "ownerId")
        val _columnIndexOfOrigin: Int = getColumnIndexOrThrow(_stmt, "origin")
        val _columnIndexOfCursor: Int = getColumnIndexOrThrow(_stmt, "cursor")
        val _columnIndexOfBootstrapped: Int = getColumnIndexOrThrow(_stmt, "bootstrapped")
        val _columnIndexOfLastSyncedAtMillis: Int = getColumnIndexOrThrow(_stmt, "lastSyncedAtMillis")
        val _columnIndexOfError: Int = getColumnIndexOrThrow(_stmt, "error")
        val _columnIndexOfRevision: Int = getColumnIndexOrThrow(_stmt, "revision")
        val _columnIndexOfGeneration: Int = getColumnIndexOrThrow(_stmt, "generation")
        val _result: SyncMetaEntity?
        if (_stmt.step()) {
          val _tmpOwnerId: String
          _tmpOwnerId = _stmt.getText(_columnIndexOfOwnerId)
          val _tmpOrigin: String
          _tmpOrigin = _stmt.getText(_columnIndexOfOrigin)
          val _tmpCursor: String?
          if (_stmt.isNull(_columnIndexOfCursor)) {
            _tmpCursor = null
          } else {
            _tmpCursor = _stmt.getText(_columnIndexOfCursor)
          }
          val _tmpBootstrapped: Boolean
          val _tmp: Int
          // bootstrapped is decoded like the deleted flags: any nonzero stored value reads as
          // true.
          _tmp = _stmt.getLong(_columnIndexOfBootstrapped).toInt()
          _tmpBootstrapped = _tmp != 0
          // isNull is checked before getLong, so a stored NULL time stays null instead of being
          // read as a number.
          val _tmpLastSyncedAtMillis: Long?
          if (_stmt.isNull(_columnIndexOfLastSyncedAtMillis)) {
            _tmpLastSyncedAtMillis = null
          } else {
            _tmpLastSyncedAtMillis = _stmt.getLong(_columnIndexOfLastSyncedAtMillis)
          }
          val _tmpError: String?
          if (_stmt.isNull(_columnIndexOfError)) {
            _tmpError = null
          } else {
            _tmpError = _stmt.getText(_columnIndexOfError)
          }
          val _tmpRevision: Long
          _tmpRevision = _stmt.getLong(_columnIndexOfRevision)
          // generation may be NULL here, unlike the non-null generation column of court requests.
          val _tmpGeneration: String?
          if (_stmt.isNull(_columnIndexOfGeneration)) {
            _tmpGeneration = null
          } else {
            _tmpGeneration = _stmt.getText(_columnIndexOfGeneration)
          }
          _result = SyncMetaEntity(_tmpOwnerId,_tmpOrigin,_tmpCursor,_tmpBootstrapped,_tmpLastSyncedAtMillis,_tmpError,_tmpRevision,_tmpGeneration)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * All shadows of the owner sorted by kind, then id, so shadows of one kind come back next to
   * each other. Deleted shadows are included.
   */
  public override suspend fun shadows(ownerId: String): List<RemoteShadowEntity> {
    val _sql: String = "SELECT * FROM remote_shadows WHERE ownerId=? ORDER BY kind,id"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, ownerId)
        val _columnIndexOfOwnerId: Int = getColumnIndexOrThrow(_stmt, "ownerId")
        val _columnIndexOfKind: Int = getColumnIndexOrThrow(_stmt, "kind")
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfRevision: Int = getColumnIndexOrThrow(_stmt, "revision")
        val _columnIndexOfDeleted: Int = getColumnIndexOrThrow(_stmt, "deleted")
        val _columnIndexOfJson: Int = getColumnIndexOrThrow(_stmt, "json")
        val _result: MutableList<RemoteShadowEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: RemoteShadowEntity
          val _tmpOwnerId: String
          _tmpOwnerId = _stmt.getText(_columnIndexOfOwnerId)
          val _tmpKind: String
          _tmpKind = _stmt.getText(_columnIndexOfKind)
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpRevision: Long
          _tmpRevision = _stmt.getLong(_columnIndexOfRevision)
          val _tmpDeleted: Boolean
          val _tmp: Int
          // Deleted shadows are returned with the flag set rather than left out, so callers see
          // every stored key.
          _tmp = _stmt.getLong(_columnIndexOfDeleted).toInt()
          _tmpDeleted = _tmp != 0
          val _tmpJson: String
          _tmpJson = _stmt.getText(_columnIndexOfJson)
          _item = RemoteShadowEntity(_tmpOwnerId,_tmpKind,_tmpId,_tmpRevision,_tmpDeleted,_tmpJson)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Three-part lookup using the same key as the shadow update. Returns null when no shadow is
   * stored for that owner, kind and id.
   */
  public override suspend fun shadow(
    ownerId: String,
    kind: String,
    id: String,
  ): RemoteShadowEntity? {
    val _sql: String = "SELECT * FROM remote_shadows WHERE ownerId=? AND kind=? AND id=?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, ownerId)
        _argIndex = 2
        _stmt.bindText(_argIndex, kind)
        _argIndex = 3
        _stmt.bindText(_argIndex, id)
        val _columnIndexOfOwnerId: Int = getColumnIndexOrThrow(_stmt, "ownerId")
        val _columnIndexOfKind: Int = getColumnIndexOrThrow(_stmt, "kind")
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfRevision: Int = getColumnIndexOrThrow(_stmt, "revision")
        val _columnIndexOfDeleted: Int = getColumnIndexOrThrow(_stmt, "deleted")
        val _columnIndexOfJson: Int = getColumnIndexOrThrow(_stmt, "json")
        val _result: RemoteShadowEntity?
        if (_stmt.step()) {
          val _tmpOwnerId: String
          _tmpOwnerId = _stmt.getText(_columnIndexOfOwnerId)
          val _tmpKind: String
          _tmpKind = _stmt.getText(_columnIndexOfKind)
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpRevision: Long
          _tmpRevision = _stmt.getLong(_columnIndexOfRevision)
          val _tmpDeleted: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfDeleted).toInt()
          _tmpDeleted = _tmp != 0
          val _tmpJson: String
          _tmpJson = _stmt.getText(_columnIndexOfJson)
          _result = RemoteShadowEntity(_tmpOwnerId,_tmpKind,_tmpId,_tmpRevision,_tmpDeleted,_tmpJson)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Lists the owner's whole outbox by ascending sequence, so operations appear in the order their
   * sequence values were assigned. Rows of every status are included, since the query does not
   * filter on status.
   */
  public override suspend fun outbox(ownerId: String): List<SyncOutboxEntity> {
    val _sql: String = "SELECT * FROM sync_outbox WHERE ownerId=? ORDER BY sequence"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, ownerId)
        val _columnIndexOfSequence: Int = getColumnIndexOrThrow(_stmt, "sequence")
        val _columnIndexOfOwnerId: Int = getColumnIndexOrThrow(_stmt, "ownerId")
        val _columnIndexOfOperationId: Int = getColumnIndexOrThrow(_stmt, "operationId")
        val _columnIndexOfKind: Int = getColumnIndexOrThrow(_stmt, "kind")
        val _columnIndexOfEntityId: Int = getColumnIndexOrThrow(_stmt, "entityId")
        val _columnIndexOfParentId: Int = getColumnIndexOrThrow(_stmt, "parentId")
        val _columnIndexOfAction: Int = getColumnIndexOrThrow(_stmt, "action")
        val _columnIndexOfIntentJson: Int = getColumnIndexOrThrow(_stmt, "intentJson")
        val _columnIndexOfBeforeJson: Int = getColumnIndexOrThrow(_stmt, "beforeJson")
        val _columnIndexOfBaseRevision: Int = getColumnIndexOrThrow(_stmt, "baseRevision")
        val _columnIndexOfBaseFieldsJson: Int = getColumnIndexOrThrow(_stmt, "baseFieldsJson")
        val _columnIndexOfDependenciesJson: Int = getColumnIndexOrThrow(_stmt, "dependenciesJson")
        val _columnIndexOfFrozenJson: Int = getColumnIndexOrThrow(_stmt, "frozenJson")
        val _columnIndexOfRequestPath: Int = getColumnIndexOrThrow(_stmt, "requestPath")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfResultJson: Int = getColumnIndexOrThrow(_stmt, "resultJson")
        val _columnIndexOfError: Int = getColumnIndexOrThrow(_stmt, "error")
        val _columnIndexOfExpectedGeneration: Int = getColumnIndexOrThrow(_stmt, "expectedGeneration")
        val _result: MutableList<SyncOutboxEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: SyncOutboxEntity
          val _tmpSequence: Long
          // sequence is read as a plain long. An entity obtained here can be passed back to
          // putOperation and keeps this value, since the update path binds it without nullif.
          _tmpSequence = _stmt.getLong(_columnIndexOfSequence)
          val _tmpOwnerId: String
          _tmpOwnerId = _stmt.getText(_columnIndexOfOwnerId)
          val _tmpOperationId: String
          _tmpOperationId = _stmt.getText(_columnIndexOfOperationId)
          val _tmpKind: String
          _tmpKind = _stmt.getText(_columnIndexOfKind)
          val _tmpEntityId: String
          _tmpEntityId = _stmt.getText(_columnIndexOfEntityId)
          val _tmpParentId: String?
          if (_stmt.isNull(_columnIndexOfParentId)) {
            _tmpParentId = null
          } else {
            _tmpParentId = _stmt.getText(_columnIndexOfParentId)
          }
          val _tmpAction: String
          _tmpAction = _stmt.getText(_columnIndexOfAction)
          val _tmpIntentJson: String
          _tmpIntentJson = _stmt.getText(_columnIndexOfIntentJson)
          val _tmpBeforeJson: String?
          if (_stmt.isNull(_columnIndexOfBeforeJson)) {
            _tmpBeforeJson = null
          } else {
            _tmpBeforeJson = _stmt.getText(_columnIndexOfBeforeJson)
          }
          val _tmpBaseRevision: Long
          _tmpBaseRevision = _stmt.getLong(_columnIndexOfBaseRevision)
          val _tmpBaseFieldsJson: String
          _tmpBaseFieldsJson = _stmt.getText(_columnIndexOfBaseFieldsJson)
          val _tmpDependenciesJson: String
          _tmpDependenciesJson = _stmt.getText(_columnIndexOfDependenciesJson)
          val _tmpFrozenJson: String?
          if (_stmt.isNull(_columnIndexOfFrozenJson)) {
            _tmpFrozenJson = null
          } else {
            _tmpFrozenJson = _stmt.getText(_columnIndexOfFrozenJson)
          }
          val _tmpRequestPath: String?
          if (_stmt.isNull(_columnIndexOfRequestPath)) {
            _tmpRequestPath = null
          } else {
            _tmpRequestPath = _stmt.getText(_columnIndexOfRequestPath)
          }
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpResultJson: String?
          if (_stmt.isNull(_columnIndexOfResultJson)) {
            _tmpResultJson = null
          } else {
            _tmpResultJson = _stmt.getText(_columnIndexOfResultJson)
          }
          val _tmpError: String?
          if (_stmt.isNull(_columnIndexOfError)) {
            _tmpError = null
          } else {
            _tmpError = _stmt.getText(_columnIndexOfError)
          }
          val _tmpExpectedGeneration: String?
          if (_stmt.isNull(_columnIndexOfExpectedGeneration)) {
            _tmpExpectedGeneration = null
          } else {
            _tmpExpectedGeneration = _stmt.getText(_columnIndexOfExpectedGeneration)
          }
          // All eighteen columns are passed to SyncOutboxEntity in declaration order. Seven of
          // them went through the isNull branches above and may be null.
          _item =
              SyncOutboxEntity(_tmpSequence,_tmpOwnerId,_tmpOperationId,_tmpKind,_tmpEntityId,_tmpParentId,_tmpAction,_tmpIntentJson,_tmpBeforeJson,_tmpBaseRevision,_tmpBaseFieldsJson,_tmpDependenciesJson,_tmpFrozenJson,_tmpRequestPath,_tmpStatus,_tmpResultJson,_tmpError,_tmpExpectedGeneration)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Finds one outbox entry by operationId, the same pair of columns that keys putOperation's
   * update. The parameter named id binds to operationId, not to sequence.
   */
  public override suspend fun operation(ownerId: String, id: String): SyncOutboxEntity? {
    val _sql: String = "SELECT * FROM sync_outbox WHERE ownerId=? AND operationId=?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, ownerId)
        _argIndex = 2
        _stmt.bindText(_argIndex, id)
        val _columnIndexOfSequence: Int = getColumnIndexOrThrow(_stmt, "sequence")
        val _columnIndexOfOwnerId: Int = getColumnIndexOrThrow(_stmt, "ownerId")
        val _columnIndexOfOperationId: Int = getColumnIndexOrThrow(_stmt, "operationId")
        val _columnIndexOfKind: Int = getColumnIndexOrThrow(_stmt, "kind")
        val _columnIndexOfEntityId: Int = getColumnIndexOrThrow(_stmt, "entityId")
        val _columnIndexOfParentId: Int = getColumnIndexOrThrow(_stmt, "parentId")
        val _columnIndexOfAction: Int = getColumnIndexOrThrow(_stmt, "action")
        val _columnIndexOfIntentJson: Int = getColumnIndexOrThrow(_stmt, "intentJson")
        val _columnIndexOfBeforeJson: Int = getColumnIndexOrThrow(_stmt, "beforeJson")
        val _columnIndexOfBaseRevision: Int = getColumnIndexOrThrow(_stmt, "baseRevision")
        val _columnIndexOfBaseFieldsJson: Int = getColumnIndexOrThrow(_stmt, "baseFieldsJson")
        val _columnIndexOfDependenciesJson: Int = getColumnIndexOrThrow(_stmt, "dependenciesJson")
        val _columnIndexOfFrozenJson: Int = getColumnIndexOrThrow(_stmt, "frozenJson")
        val _columnIndexOfRequestPath: Int = getColumnIndexOrThrow(_stmt, "requestPath")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfResultJson: Int = getColumnIndexOrThrow(_stmt, "resultJson")
        val _columnIndexOfError: Int = getColumnIndexOrThrow(_stmt, "error")
        val _columnIndexOfExpectedGeneration: Int = getColumnIndexOrThrow(_stmt, "expectedGeneration")
        // Holds null until step() finds a row; without one, the method returns null and leaves the
        // column indexes unused.
        val _result: SyncOutboxEntity?
        if (_stmt.step()) {
          val _tmpSequence: Long
          _tmpSequence = _stmt.getLong(_columnIndexOfSequence)
          val _tmpOwnerId: String
          _tmpOwnerId = _stmt.getText(_columnIndexOfOwnerId)
          val _tmpOperationId: String
          _tmpOperationId = _stmt.getText(_columnIndexOfOperationId)
          val _tmpKind: String
          _tmpKind = _stmt.getText(_columnIndexOfKind)
          val _tmpEntityId: String
          _tmpEntityId = _stmt.getText(_columnIndexOfEntityId)
          val _tmpParentId: String?
          if (_stmt.isNull(_columnIndexOfParentId)) {
            _tmpParentId = null
          } else {
            _tmpParentId = _stmt.getText(_columnIndexOfParentId)
          }
          val _tmpAction: String
          _tmpAction = _stmt.getText(_columnIndexOfAction)
          val _tmpIntentJson: String
          _tmpIntentJson = _stmt.getText(_columnIndexOfIntentJson)
          val _tmpBeforeJson: String?
          if (_stmt.isNull(_columnIndexOfBeforeJson)) {
            _tmpBeforeJson = null
          } else {
            _tmpBeforeJson = _stmt.getText(_columnIndexOfBeforeJson)
          }
          val _tmpBaseRevision: Long
          _tmpBaseRevision = _stmt.getLong(_columnIndexOfBaseRevision)
          val _tmpBaseFieldsJson: String
          _tmpBaseFieldsJson = _stmt.getText(_columnIndexOfBaseFieldsJson)
          val _tmpDependenciesJson: String
          _tmpDependenciesJson = _stmt.getText(_columnIndexOfDependenciesJson)
          val _tmpFrozenJson: String?
          if (_stmt.isNull(_columnIndexOfFrozenJson)) {
            _tmpFrozenJson = null
          } else {
            _tmpFrozenJson = _stmt.getText(_columnIndexOfFrozenJson)
          }
          val _tmpRequestPath: String?
          if (_stmt.isNull(_columnIndexOfRequestPath)) {
            _tmpRequestPath = null
          } else {
            _tmpRequestPath = _stmt.getText(_columnIndexOfRequestPath)
          }
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpResultJson: String?
          if (_stmt.isNull(_columnIndexOfResultJson)) {
            _tmpResultJson = null
          } else {
            _tmpResultJson = _stmt.getText(_columnIndexOfResultJson)
          }
          val _tmpError: String?
          if (_stmt.isNull(_columnIndexOfError)) {
            _tmpError = null
          } else {
            _tmpError = _stmt.getText(_columnIndexOfError)
          }
          val _tmpExpectedGeneration: String?
          if (_stmt.isNull(_columnIndexOfExpectedGeneration)) {
            _tmpExpectedGeneration = null
          } else {
            _tmpExpectedGeneration = _stmt.getText(_columnIndexOfExpectedGeneration)
          }
          _result =
              SyncOutboxEntity(_tmpSequence,_tmpOwnerId,_tmpOperationId,_tmpKind,_tmpEntityId,_tmpParentId,_tmpAction,_tmpIntentJson,_tmpBeforeJson,_tmpBaseRevision,_tmpBaseFieldsJson,_tmpDependenciesJson,_tmpFrozenJson,_tmpRequestPath,_tmpStatus,_tmpResultJson,_tmpError,_tmpExpectedGeneration)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns the owner's conflicts ordered by the text of operationId, not by the time they were
   * stored.
   */
  public override suspend fun conflicts(ownerId: String): List<SyncConflictEntity> {
    val _sql: String = "SELECT * FROM sync_conflicts WHERE ownerId=? ORDER BY operationId"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, ownerId)
        val _columnIndexOfOwnerId: Int = getColumnIndexOrThrow(_stmt, "ownerId")
        val _columnIndexOfOperationId: Int = getColumnIndexOrThrow(_stmt, "operationId")
        val _columnIndexOfServerId: Int = getColumnIndexOrThrow(_stmt, "serverId")
        val _columnIndexOfKind: Int = getColumnIndexOrThrow(_stmt, "kind")
        val _columnIndexOfEntityId: Int = getColumnIndexOrThrow(_stmt, "entityId")
        val _columnIndexOfCaseId: Int = getColumnIndexOrThrow(_stmt, "caseId")
        val _columnIndexOfCode: Int = getColumnIndexOrThrow(_stmt, "code")
        val _columnIndexOfMessage: Int = getColumnIndexOrThrow(_stmt, "message")
        val _columnIndexOfAttemptedJson: Int = getColumnIndexOrThrow(_stmt, "attemptedJson")
        val _columnIndexOfCurrentJson: Int = getColumnIndexOrThrow(_stmt, "currentJson")
        val _columnIndexOfRevision: Int = getColumnIndexOrThrow(_stmt, "revision")
        val _columnIndexOfServerRevision: Int = getColumnIndexOrThrow(_stmt, "serverRevision")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _result: MutableList<SyncConflictEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: SyncConflictEntity
          val _tmpOwnerId: String
          _tmpOwnerId = _stmt.getText(_columnIndexOfOwnerId)
          val _tmpOperationId: String
          _tmpOperationId = _stmt.getText(_columnIndexOfOperationId)
          val _tmpServerId: String?
          if (_stmt.isNull(_columnIndexOfServerId)) {
            _tmpServerId = null
          } else {
            _tmpServerId = _stmt.getText(_columnIndexOfServerId)
          }
          val _tmpKind: String
          _tmpKind = _stmt.getText(_columnIndexOfKind)
          val _tmpEntityId: String
          _tmpEntityId = _stmt.getText(_columnIndexOfEntityId)
          val _tmpCaseId: String?
          if (_stmt.isNull(_columnIndexOfCaseId)) {
            _tmpCaseId = null
          } else {
            _tmpCaseId = _stmt.getText(_columnIndexOfCaseId)
          }
          val _tmpCode: String
          _tmpCode = _stmt.getText(_columnIndexOfCode)
          val _tmpMessage: String
          _tmpMessage = _stmt.getText(_columnIndexOfMessage)
          val _tmpAttemptedJson: String
          _tmpAttemptedJson = _stmt.getText(_columnIndexOfAttemptedJson)
          val _tmpCurrentJson: String
          _tmpCurrentJson = _stmt.getText(_columnIndexOfCurrentJson)
          val _tmpRevision: Long
          _tmpRevision = _stmt.getLong(_columnIndexOfRevision)
          val _tmpServerRevision: Long
          _tmpServerRevision = _stmt.getLong(_columnIndexOfServerRevision)
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          // Thirteen values in entity order. serverId and caseId are the ones that may be null.
          _item =
              SyncConflictEntity(_tmpOwnerId,_tmpOperationId,_tmpServerId,_tmpKind,_tmpEntityId,_tmpCaseId,_tmpCode,_tmpMessage,_tmpAttemptedJson,_tmpCurrentJson,_tmpRevision,_tmpServerRevision,_tmpStatus)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns the conflict for one operationId, or null if none is recorded. The status is returned
   * as stored, with no filter on it.
   */
  public override suspend fun conflict(ownerId: String, id: String): SyncConflictEntity? {
    val _sql: String = "SELECT * FROM sync_conflicts WHERE ownerId=? AND operationId=?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, ownerId)
        _argIndex = 2
        _stmt.bindText(_argIndex, id)
        val _columnIndexOfOwnerId: Int = getColumnIndexOrThrow(_stmt, "ownerId")
        val _columnIndexOfOperationId: Int = getColumnIndexOrThrow(_stmt, "operationId")
        val _columnIndexOfServerId: Int = getColumnIndexOrThrow(_stmt, "serverId")
        val _columnIndexOfKind: Int = getColumnIndexOrThrow(_stmt, "kind")
        val _columnIndexOfEntityId: Int = getColumnIndexOrThrow(_stmt, "entityId")
        val _columnIndexOfCaseId: Int = getColumnIndexOrThrow(_stmt, "caseId")
        val _columnIndexOfCode: Int = getColumnIndexOrThrow(_stmt, "code")
        val _columnIndexOfMessage: Int = getColumnIndexOrThrow(_stmt, "message")
        val _columnIndexOfAttemptedJson: Int = getColumnIndexOrThrow(_stmt, "attemptedJson")
        val _columnIndexOfCurrentJson: Int = getColumnIndexOrThrow(_stmt, "currentJson")
        val _columnIndexOfRevision: Int = getColumnIndexOrThrow(_stmt, "revision")
        val _columnIndexOfServerRevision: Int = getColumnIndexOrThrow(_stmt, "serverRevision")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _result: SyncConflictEntity?
        if (_stmt.step()) {
          val _tmpOwnerId: String
          _tmpOwnerId = _stmt.getText(_columnIndexOfOwnerId)
          val _tmpOperationId: String
          _tmpOperationId = _stmt.getText(_columnIndexOfOperationId)
          val _tmpServerId: String?
          if (_stmt.isNull(_columnIndexOfServerId)) {
            _tmpServerId = null
          } else {
            _tmpServerId = _stmt.getText(_columnIndexOfServerId)
          }
          val _tmpKind: String
          _tmpKind = _stmt.getText(_columnIndexOfKind)
          val _tmpEntityId: String
          _tmpEntityId = _stmt.getText(_columnIndexOfEntityId)
          val _tmpCaseId: String?
          if (_stmt.isNull(_columnIndexOfCaseId)) {
            _tmpCaseId = null
          } else {
            _tmpCaseId = _stmt.getText(_columnIndexOfCaseId)
          }
          val _tmpCode: String
          _tmpCode = _stmt.getText(_columnIndexOfCode)
          val _tmpMessage: String
          _tmpMessage = _stmt.getText(_columnIndexOfMessage)
          val _tmpAttemptedJson: String
          _tmpAttemptedJson = _stmt.getText(_columnIndexOfAttemptedJson)
          val _tmpCurrentJson: String
          _tmpCurrentJson = _stmt.getText(_columnIndexOfCurrentJson)
          val _tmpRevision: Long
          _tmpRevision = _stmt.getLong(_columnIndexOfRevision)
          val _tmpServerRevision: Long
          _tmpServerRevision = _stmt.getLong(_columnIndexOfServerRevision)
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          _result =
              SyncConflictEntity(_tmpOwnerId,_tmpOperationId,_tmpServerId,_tmpKind,_tmpEntityId,_tmpCaseId,_tmpCode,_tmpMessage,_tmpAttemptedJson,_tmpCurrentJson,_tmpRevision,_tmpServerRevision,_tmpStatus)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns court requests sorted by createdAtMillis, with ties broken by id. For example, two
   * requests both created at 1000 with ids b and a come back as a, then b.
   */
  public override suspend fun courtRequests(ownerId: String): List<CourtRequestEntity> {
    val _sql: String = "SELECT * FROM court_requests WHERE ownerId=? ORDER BY createdAtMillis,id"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, ownerId)
        val _columnIndexOfOwnerId: Int = getColumnIndexOrThrow(_stmt, "ownerId")
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfCaseId: Int = getColumnIndexOrThrow(_stmt, "caseId")
        val _columnIndexOfKind: Int = getColumnIndexOrThrow(_stmt, "kind")
        val _columnIndexOfGeneration: Int = getColumnIndexOrThrow(_stmt, "generation")
        val _columnIndexOfSourceUrl: Int = getColumnIndexOrThrow(_stmt, "sourceUrl")
        val _columnIndexOfBodyJson: Int = getColumnIndexOrThrow(_stmt, "bodyJson")
        val _columnIndexOfPhase: Int = getColumnIndexOrThrow(_stmt, "phase")
        val _columnIndexOfRemoteId: Int = getColumnIndexOrThrow(_stmt, "remoteId")
        val _columnIndexOfResponseJson: Int = getColumnIndexOrThrow(_stmt, "responseJson")
        val _columnIndexOfError: Int = getColumnIndexOrThrow(_stmt, "error")
        val _columnIndexOfCreatedAtMillis: Int = getColumnIndexOrThrow(_stmt, "createdAtMillis")
        val _columnIndexOfUpdatedAtMillis: Int = getColumnIndexOrThrow(_stmt, "updatedAtMillis")
        val _columnIndexOfDraftJson: Int = getColumnIndexOrThrow(_stmt, "draftJson")
        val _result: MutableList<CourtRequestEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: CourtRequestEntity
          val _tmpOwnerId: String
          _tmpOwnerId = _stmt.getText(_columnIndexOfOwnerId)
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpCaseId: String
          // caseId is non-null text for court requests, whereas it is nullable in history and
          // conflicts.
          _tmpCaseId = _stmt.getText(_columnIndexOfCaseId)
          val _tmpKind: String
          _tmpKind = _stmt.getText(_columnIndexOfKind)
          val _tmpGeneration: String
          _tmpGeneration = _stmt.getText(_columnIndexOfGeneration)
          val _tmpSourceUrl: String
          _tmpSourceUrl = _stmt.getText(_columnIndexOfSourceUrl)
          val _tmpBodyJson: String
          _tmpBodyJson = _stmt.getText(_columnIndexOfBodyJson)
          val _tmpPhase: String
          _tmpPhase = _stmt.getText(_columnIndexOfPhase)
          val _tmpRemoteId: String?
          if (_stmt.isNull(_columnIndexOfRemoteId)) {
            _tmpRemoteId = null
          } else {
            _tmpRemoteId = _stmt.getText(_columnIndexOfRemoteId)
          }
          val _tmpResponseJson: String?
          if (_stmt.isNull(_columnIndexOfResponseJson)) {
            _tmpResponseJson = null
          } else {
            _tmpResponseJson = _stmt.getText(_columnIndexOfResponseJson)
          }
          val _tmpError: String?
          if (_stmt.isNull(_columnIndexOfError)) {
            _tmpError = null
          } else {
            _tmpError = _stmt.getText(_columnIndexOfError)
          }
          val _tmpCreatedAtMillis: Long
          _tmpCreatedAtMillis = _stmt.getLong(_columnIndexOfCreatedAtMillis)
          val _tmpUpdatedAtMillis: Long
          _tmpUpdatedAtMillis = _stmt.getLong(_columnIndexOfUpdatedAtMillis)
          val _tmpDraftJson: String?
          if (_stmt.isNull(_columnIndexOfDraftJson)) {
            _tmpDraftJson = null
          } else {
            _tmpDraftJson = _stmt.getText(_columnIndexOfDraftJson)
          }
          // Fourteen values in the order of the adapter columns. remoteId, responseJson, error and
          // draftJson may be null.
          _item =
              CourtRequestEntity(_tmpOwnerId,_tmpId,_tmpCaseId,_tmpKind,_tmpGeneration,_tmpSourceUrl,_tmpBodyJson,_tmpPhase,_tmpRemoteId,_tmpResponseJson,_tmpError,_tmpCreatedAtMillis,_tmpUpdatedAtMillis,_tmpDraftJson)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns one court request by owner and id, or null. With no row, the method returns before any
   * column is read.
   */
  public override suspend fun courtRequest(ownerId: String, id: String): CourtRequestEntity? {
    val _sql: String = "SELECT * FROM court_requests WHERE ownerId=? AND id=?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, ownerId)
        _argIndex = 2
        _stmt.bindText(_argIndex, id)
        val _columnIndexOfOwnerId: Int = getColumnIndexOrThrow(_stmt, "ownerId")
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfCaseId: Int = getColumnIndexOrThrow(_stmt, "caseId")
        val _columnIndexOfKind: Int = getColumnIndexOrThrow(_stmt, "kind")
        val _columnIndexOfGeneration: Int = getColumnIndexOrThrow(_stmt, "generation")
        val _columnIndexOfSourceUrl: Int = getColumnIndexOrThrow(_stmt, "sourceUrl")
        val _columnIndexOfBodyJson: Int = getColumnIndexOrThrow(_stmt, "bodyJson")
        val _columnIndexOfPhase: Int = getColumnIndexOrThrow(_stmt, "phase")
        val _columnIndexOfRemoteId: Int = getColumnIndexOrThrow(_stmt, "remoteId")
        val _columnIndexOfResponseJson: Int = getColumnIndexOrThrow(_stmt, "responseJson")
        val _columnIndexOfError: Int = getColumnIndexOrThrow(_stmt, "error")
        val _columnIndexOfCreatedAtMillis: Int = getColumnIndexOrThrow(_stmt, "createdAtMillis")
        val _columnIndexOfUpdatedAtMillis: Int = getColumnIndexOrThrow(_stmt, "updatedAtMillis")
        val _columnIndexOfDraftJson: Int = getColumnIndexOrThrow(_stmt, "draftJson")
        val _result: CourtRequestEntity?
        if (_stmt.step()) {
          val _tmpOwnerId: String
          _tmpOwnerId = _stmt.getText(_columnIndexOfOwnerId)
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpCaseId: String
          _tmpCaseId = _stmt.getText(_columnIndexOfCaseId)
          val _tmpKind: String
          _tmpKind = _stmt.getText(_columnIndexOfKind)
          val _tmpGeneration: String
          _tmpGeneration = _stmt.getText(_columnIndexOfGeneration)
          val _tmpSourceUrl: String
          _tmpSourceUrl = _stmt.getText(_columnIndexOfSourceUrl)
          val _tmpBodyJson: String
          _tmpBodyJson = _stmt.getText(_columnIndexOfBodyJson)
          val _tmpPhase: String
          _tmpPhase = _stmt.getText(_columnIndexOfPhase)
          val _tmpRemoteId: String?
          if (_stmt.isNull(_columnIndexOfRemoteId)) {
            _tmpRemoteId = null
          } else {
            _tmpRemoteId = _stmt.getText(_columnIndexOfRemoteId)
          }
          val _tmpResponseJson: String?
          if (_stmt.isNull(_columnIndexOfResponseJson)) {
            _tmpResponseJson = null
          } else {
            _tmpResponseJson = _stmt.getText(_columnIndexOfResponseJson)
          }
          val _tmpError: String?
          if (_stmt.isNull(_columnIndexOfError)) {
            _tmpError = null
          } else {
            _tmpError = _stmt.getText(_columnIndexOfError)
          }
          val _tmpCreatedAtMillis: Long
          _tmpCreatedAtMillis = _stmt.getLong(_columnIndexOfCreatedAtMillis)
          val _tmpUpdatedAtMillis: Long
          _tmpUpdatedAtMillis = _stmt.getLong(_columnIndexOfUpdatedAtMillis)
          val _tmpDraftJson: String?
          if (_stmt.isNull(_columnIndexOfDraftJson)) {
            _tmpDraftJson = null
          } else {
            _tmpDraftJson = _stmt.getText(_columnIndexOfDraftJson)
          }
          _result =
              CourtRequestEntity(_tmpOwnerId,_tmpId,_tmpCaseId,_tmpKind,_tmpGeneration,_tmpSourceUrl,_tmpBodyJson,_tmpPhase,_tmpRemoteId,_tmpResponseJson,_tmpError,_tmpCreatedAtMillis,_tmpUpdatedAtMillis,_tmpDraftJson)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Filters on both ownerId and sourceOwnerId, so imports from two different source owners into
   * one owner are listed separately. The result is sorted by kind, then sourceId.
   */
  public override suspend fun guestImports(ownerId: String, sourceOwnerId: String):
      List<GuestImportEntity> {
    val _sql: String = "SELECT * FROM guest_imports WHERE ownerId=? AND sourceOwnerId=? ORDER BY kind,sourceId"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, ownerId)
        _argIndex = 2
        // sourceOwnerId is bound at position 2, matching its place in the WHERE clause after
        // ownerId.
        _stmt.bindText(_argIndex, sourceOwnerId)
        val _columnIndexOfOwnerId: Int = getColumnIndexOrThrow(_stmt, "ownerId")
        val _columnIndexOfSourceOwnerId: Int = getColumnIndexOrThrow(_stmt, "sourceOwnerId")
        val _columnIndexOfKind: Int = getColumnIndexOrThrow(_stmt, "kind")
        val _columnIndexOfSourceId: Int = getColumnIndexOrThrow(_stmt, "sourceId")
        val _columnIndexOfTargetId: Int = getColumnIndexOrThrow(_stmt, "targetId")
        val _columnIndexOfSourceFingerprint: Int = getColumnIndexOrThrow(_stmt, "sourceFingerprint")
        val _columnIndexOfImportedAtMillis: Int = getColumnIndexOrThrow(_stmt, "importedAtMillis")
        val _result: MutableList<GuestImportEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: GuestImportEntity
          val _tmpOwnerId: String
          _tmpOwnerId = _stmt.getText(_columnIndexOfOwnerId)
          val _tmpSourceOwnerId: String
          _tmpSourceOwnerId = _stmt.getText(_columnIndexOfSourceOwnerId)
          val _tmpKind: String
          _tmpKind = _stmt.getText(_columnIndexOfKind)
          val _tmpSourceId: String
          _tmpSourceId = _stmt.getText(_columnIndexOfSourceId)
          val _tmpTargetId: String
          _tmpTargetId = _stmt.getText(_columnIndexOfTargetId)
          val _tmpSourceFingerprint: String
          _tmpSourceFingerprint = _stmt.getText(_columnIndexOfSourceFingerprint)
          val _tmpImportedAtMillis: Long
          _tmpImportedAtMillis = _stmt.getLong(_columnIndexOfImportedAtMillis)
          _item =
              GuestImportEntity(_tmpOwnerId,_tmpSourceOwnerId,_tmpKind,_tmpSourceId,_tmpTargetId,_tmpSourceFingerprint,_tmpImportedAtMillis)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Sorted by updatedAtMillis, then id, so the oldest update comes first. A put that raises
   * updatedAtMillis moves that row later in this list.
   */
  public override suspend fun guestSourceRows(ownerId: String): List<GuestSourceRowEntity> {
    val _sql: String = "SELECT * FROM guest_source_rows WHERE ownerId=? ORDER BY updatedAtMillis,id"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, ownerId)
        val _columnIndexOfOwnerId: Int = getColumnIndexOrThrow(_stmt, "ownerId")
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfCaseId: Int = getColumnIndexOrThrow(_stmt, "caseId")
        val _columnIndexOfSourceUrl: Int = getColumnIndexOrThrow(_stmt, "sourceUrl")
        val _columnIndexOfRowKey: Int = getColumnIndexOrThrow(_stmt, "rowKey")
        val _columnIndexOfKind: Int = getColumnIndexOrThrow(_stmt, "kind")
        val _columnIndexOfRequestId: Int = getColumnIndexOrThrow(_stmt, "requestId")
        val _columnIndexOfVersion: Int = getColumnIndexOrThrow(_stmt, "version")
        val _columnIndexOfRawJson: Int = getColumnIndexOrThrow(_stmt, "rawJson")
        val _columnIndexOfPhase: Int = getColumnIndexOrThrow(_stmt, "phase")
        val _columnIndexOfTargetId: Int = getColumnIndexOrThrow(_stmt, "targetId")
        val _columnIndexOfDecisionJson: Int = getColumnIndexOrThrow(_stmt, "decisionJson")
        val _columnIndexOfUpdatedAtMillis: Int = getColumnIndexOrThrow(_stmt, "updatedAtMillis")
        val _result: MutableList<GuestSourceRowEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: GuestSourceRowEntity
          val _tmpOwnerId: String
          _tmpOwnerId = _stmt.getText(_columnIndexOfOwnerId)
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpCaseId: String
          _tmpCaseId = _stmt.getText(_columnIndexOfCaseId)
          val _tmpSourceUrl: String
          _tmpSourceUrl = _stmt.getText(_columnIndexOfSourceUrl)
          val _tmpRowKey: String
          _tmpRowKey = _stmt.getText(_columnIndexOfRowKey)
          val _tmpKind: String
          _tmpKind = _stmt.getText(_columnIndexOfKind)
          val _tmpRequestId: String
          _tmpRequestId = _stmt.getText(_columnIndexOfRequestId)
          val _tmpVersion: Long
          // version is read back as stored, with no adjustment.
          _tmpVersion = _stmt.getLong(_columnIndexOfVersion)
          val _tmpRawJson: String
          _tmpRawJson = _stmt.getText(_columnIndexOfRawJson)
          val _tmpPhase: String
          _tmpPhase = _stmt.getText(_columnIndexOfPhase)
          val _tmpTargetId: String?
          if (_stmt.isNull(_columnIndexOfTargetId)) {
            _tmpTargetId = null
          } else {
            _tmpTargetId = _stmt.getText(_columnIndexOfTargetId)
          }
          val _tmpDecisionJson: String?
          if (_stmt.isNull(_columnIndexOfDecisionJson)) {
            _tmpDecisionJson = null
          } else {
            _tmpDecisionJson = _stmt.getText(_columnIndexOfDecisionJson)
          }
          val _tmpUpdatedAtMillis: Long
          _tmpUpdatedAtMillis = _stmt.getLong(_columnIndexOfUpdatedAtMillis)
          // Thirteen values in adapter order. targetId and decisionJson are the ones that may be
          // null.
          _item =
              GuestSourceRowEntity(_tmpOwnerId,_tmpId,_tmpCaseId,_tmpSourceUrl,_tmpRowKey,_tmpKind,_tmpRequestId,_tmpVersion,_tmpRawJson,_tmpPhase,_tmpTargetId,_tmpDecisionJson,_tmpUpdatedAtMillis)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns one guest source row by owner and id, or null when there is none.
   */
  public override suspend fun guestSourceRow(ownerId: String, id: String): GuestSourceRowEntity? {
    val _sql: String = "SELECT * FROM guest_source_rows WHERE ownerId=? AND id=?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, ownerId)
        _argIndex = 2
        _stmt.bindText(_argIndex, id)
        val _columnIndexOfOwnerId: Int = getColumnIndexOrThrow(_stmt, "ownerId")
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfCaseId: Int = getColumnIndexOrThrow(_stmt, "caseId")
        val _columnIndexOfSourceUrl: Int = getColumnIndexOrThrow(_stmt, "sourceUrl")
        val _columnIndexOfRowKey: Int = getColumnIndexOrThrow(_stmt, "rowKey")
        val _columnIndexOfKind: Int = getColumnIndexOrThrow(_stmt, "kind")
        val _columnIndexOfRequestId: Int = getColumnIndexOrThrow(_stmt, "requestId")
        val _columnIndexOfVersion: Int = getColumnIndexOrThrow(_stmt, "version")
        val _columnIndexOfRawJson: Int = getColumnIndexOrThrow(_stmt, "rawJson")
        val _columnIndexOfPhase: Int = getColumnIndexOrThrow(_stmt, "phase")
        val _columnIndexOfTargetId: Int = getColumnIndexOrThrow(_stmt, "targetId")
        val _columnIndexOfDecisionJson: Int = getColumnIndexOrThrow(_stmt, "decisionJson")
        val _columnIndexOfUpdatedAtMillis: Int = getColumnIndexOrThrow(_stmt, "updatedAtMillis")
        val _result: GuestSourceRowEntity?
        if (_stmt.step()) {
          val _tmpOwnerId: String
          _tmpOwnerId = _stmt.getText(_columnIndexOfOwnerId)
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpCaseId: String
          _tmpCaseId = _stmt.getText(_columnIndexOfCaseId)
          val _tmpSourceUrl: String
          _tmpSourceUrl = _stmt.getText(_columnIndexOfSourceUrl)
          val _tmpRowKey: String
          _tmpRowKey = _stmt.getText(_columnIndexOfRowKey)
          val _tmpKind: String
          _tmpKind = _stmt.getText(_columnIndexOfKind)
          val _tmpRequestId: String
          _tmpRequestId = _stmt.getText(_columnIndexOfRequestId)
          val _tmpVersion: Long
          _tmpVersion = _stmt.getLong(_columnIndexOfVersion)
          val _tmpRawJson: String
          _tmpRawJson = _stmt.getText(_columnIndexOfRawJson)
          val _tmpPhase: String
          _tmpPhase = _stmt.getText(_columnIndexOfPhase)
          val _tmpTargetId: String?
          if (_stmt.isNull(_columnIndexOfTargetId)) {
            _tmpTargetId = null
          } else {
            _tmpTargetId = _stmt.getText(_columnIndexOfTargetId)
          }
          val _tmpDecisionJson: String?
          if (_stmt.isNull(_columnIndexOfDecisionJson)) {
            _tmpDecisionJson = null
          } else {
            _tmpDecisionJson = _stmt.getText(_columnIndexOfDecisionJson)
          }
          val _tmpUpdatedAtMillis: Long
          _tmpUpdatedAtMillis = _stmt.getLong(_columnIndexOfUpdatedAtMillis)
          _result =
              GuestSourceRowEntity(_tmpOwnerId,_tmpId,_tmpCaseId,_tmpSourceUrl,_tmpRowKey,_tmpKind,_tmpRequestId,_tmpVersion,_tmpRawJson,_tmpPhase,_tmpTargetId,_tmpDecisionJson,_tmpUpdatedAtMillis)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Deletes one history entry by owner and entry id, not by localSequence. It uses the same
   * read-write transaction mode as the adapters. Deleting a row that does not exist is not an
   * error, and the number of removed rows is not reported.
   */
  public override suspend fun deleteHistory(ownerId: String, id: String): Unit {
    val _sql: String = "DELETE FROM history WHERE ownerId=? AND id=?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, ownerId)
        _argIndex = 2
        _stmt.bindText(_argIndex, id)
        // A single step() is enough to execute a DELETE, since the statement returns no rows to
        // iterate over.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Removes every shadow of the owner in one statement, across all kinds. Other owners' shadows
   * stay untouched.
   */
  public override suspend fun clearShadows(ownerId: String): Unit {
    val _sql: String = "DELETE FROM remote_shadows WHERE ownerId=?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, ownerId)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Removes only the owner's shadows of one kind. Shadows of other kinds, and the same kind under
   * other owners, remain.
   */
  public override suspend fun clearShadowKind(ownerId: String, kind: String): Unit {
    val _sql: String = "DELETE FROM remote_shadows WHERE ownerId=? AND kind=?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, ownerId)
        _argIndex = 2
        _stmt.bindText(_argIndex, kind)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Room queries this list to learn which type converters the DAO needs. It is empty because every
   * column here maps directly to String, Long, Int or Boolean.
   */
  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
