/*
 * Declares the Room database over nine entity tables at schema version 4, with three migrations
 * that raise an older file one version at a time. Each migration only creates tables and indexes
 * with IF NOT EXISTS, so objects that already exist are left as they are. Room chains the
 * migrations 1→2→3→4 by their start and end versions, but only those registered with the database
 * builder are applied.
 */
package ru.talsanor.cases.data

import androidx.room.Database
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

/**
 * version must equal the end version of the last migration. The migration SQL must also produce
 * exactly the schema that the listed entities describe, or Room's check fails when the database
 * opens.
 */
@Database(
    entities =
        [
            RecordEntity::class,
            FieldValueEntity::class,
            SyncMetaEntity::class,
            RemoteShadowEntity::class,
            SyncOutboxEntity::class,
            SyncConflictEntity::class,
            CourtRequestEntity::class,
            GuestImportEntity::class,
            GuestSourceRowEntity::class,
        ],
    version = 4,
    exportSchema = false,
)
abstract class LocalDatabase : RoomDatabase() {
  /**
   * The single data access object. Room supplies its implementation.
   */
  abstract fun dao(): LocalDao
}

/**
 * Adds the four sync tables: sync_meta, remote_shadows, sync_outbox and sync_conflicts.
 */
val LOCAL_MIGRATION_1_2 =
    object : Migration(1, 2) {
      override fun migrate(db: SupportSQLiteDatabase) {
        // The primary key is ownerId alone, so there is at most one sync_meta row per owner.
        db.execSQL(
            "CREATE TABLE IF NOT EXISTS `sync_meta` (`ownerId` TEXT NOT NULL, `origin` TEXT NOT NULL, " +
                "`cursor` TEXT, `bootstrapped` INTEGER NOT NULL, `lastSyncedAtMillis` INTEGER, " +
                "`error` TEXT, `revision` INTEGER NOT NULL, `generation` TEXT, PRIMARY KEY(`ownerId`))"
        )
        // The key (ownerId, kind, id) lets the same id appear under different kinds.
        db.execSQL(
            "CREATE TABLE IF NOT EXISTS `remote_shadows` (`ownerId` TEXT NOT NULL, `kind` TEXT NOT NULL, " +
                "`id` TEXT NOT NULL, `revision` INTEGER NOT NULL, `deleted` INTEGER NOT NULL, " +
                "`json` TEXT NOT NULL, PRIMARY KEY(`ownerId`,`kind`,`id`))"
        )
        // AUTOINCREMENT keeps sequence values strictly increasing and never reuses them, even
        // after rows are deleted, which gives the outbox a stable order.
        db.execSQL(
            "CREATE TABLE IF NOT EXISTS `sync_outbox` (`sequence` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " +
                "`ownerId` TEXT NOT NULL, `operationId` TEXT NOT NULL, `kind` TEXT NOT NULL, " +
                "`entityId` TEXT NOT NULL, `parentId` TEXT, `action` TEXT NOT NULL, " +
                "`intentJson` TEXT NOT NULL, `beforeJson` TEXT, `baseRevision` INTEGER NOT NULL, " +
                "`baseFieldsJson` TEXT NOT NULL, `dependenciesJson` TEXT NOT NULL, " +
                "`frozenJson` TEXT, `requestPath` TEXT, `status` TEXT NOT NULL, " +
                "`resultJson` TEXT, `error` TEXT, `expectedGeneration` TEXT)"
        )
        // A second outbox entry with the same operationId for the same owner is rejected.
        db.execSQL(
            "CREATE UNIQUE INDEX IF NOT EXISTS `index_sync_outbox_ownerId_operationId` " +
                "ON `sync_outbox` (`ownerId`,`operationId`)"
        )
        // Non-unique index for finding an owner's outbox entries for one entity.
        db.execSQL(
            "CREATE INDEX IF NOT EXISTS `index_sync_outbox_ownerId_kind_entityId` " +
                "ON `sync_outbox` (`ownerId`,`kind`,`entityId`)"
        )
        // Non-unique index for selecting an owner's outbox entries by status.
        db.execSQL(
            "CREATE INDEX IF NOT EXISTS `index_sync_outbox_ownerId_status` " +
                "ON `sync_outbox` (`ownerId`,`status`)"
        )
        // The key (ownerId, operationId) allows at most one conflict row per operation for each
        // owner.
        db.execSQL(
            "CREATE TABLE IF NOT EXISTS `sync_conflicts` (`ownerId` TEXT NOT NULL, " +
                "`operationId` TEXT NOT NULL, `serverId` TEXT, `kind` TEXT NOT NULL, " +
                "`entityId` TEXT NOT NULL, `caseId` TEXT, `code` TEXT NOT NULL, " +
                "`message` TEXT NOT NULL, `attemptedJson` TEXT NOT NULL, " +
                "`currentJson` TEXT NOT NULL, `revision` INTEGER NOT NULL, " +
                "`serverRevision` INTEGER NOT NULL, `status` TEXT NOT NULL, " +
                "PRIMARY KEY(`ownerId`,`operationId`))"
        )
      }
    }

/**
 * Adds court_requests, keyed by (ownerId, id).
 */
val LOCAL_MIGRATION_2_3 =
    object : Migration(2, 3) {
      override fun migrate(db: SupportSQLiteDatabase) {
        db.execSQL(
            "CREATE TABLE IF NOT EXISTS `court_requests` (`ownerId` TEXT NOT NULL, " +
                "`id` TEXT NOT NULL, `caseId` TEXT NOT NULL, `kind` TEXT NOT NULL, " +
                "`generation` TEXT NOT NULL, `sourceUrl` TEXT NOT NULL, " +
                "`bodyJson` TEXT NOT NULL, `phase` TEXT NOT NULL, `remoteId` TEXT, " +
                "`responseJson` TEXT, `error` TEXT, `createdAtMillis` INTEGER NOT NULL, " +
                "`updatedAtMillis` INTEGER NOT NULL, `draftJson` TEXT, " +
                "PRIMARY KEY(`ownerId`,`id`))"
        )
        // This index is not unique, so one case may hold several requests of the same kind.
        db.execSQL(
            "CREATE INDEX IF NOT EXISTS `index_court_requests_ownerId_caseId_kind` " +
                "ON `court_requests` (`ownerId`,`caseId`,`kind`)"
        )
      }
    }

/**
 * Adds the two guest-import tables and their unique indexes.
 */
val LOCAL_MIGRATION_3_4 =
    object : Migration(3, 4) {
      override fun migrate(db: SupportSQLiteDatabase) {
        // The primary key records each source item at most once per owner and source owner.
        db.execSQL(
            "CREATE TABLE IF NOT EXISTS `guest_imports` (`ownerId` TEXT NOT NULL, " +
                "`sourceOwnerId` TEXT NOT NULL, `kind` TEXT NOT NULL, `sourceId` TEXT NOT NULL, " +
                "`targetId` TEXT NOT NULL, `sourceFingerprint` TEXT NOT NULL, " +
                "`importedAtMillis` INTEGER NOT NULL, " +
                "PRIMARY KEY(`ownerId`,`sourceOwnerId`,`kind`,`sourceId`))"
        )
        // The unique (ownerId, targetId) index stops two imported sources from mapping to the same
        // target.
        db.execSQL(
            "CREATE UNIQUE INDEX IF NOT EXISTS `index_guest_imports_ownerId_targetId` " +
                "ON `guest_imports` (`ownerId`,`targetId`)"
        )
        // targetId and decisionJson are the only nullable columns of this table.
        db.execSQL(
            "CREATE TABLE IF NOT EXISTS `guest_source_rows` (`ownerId` TEXT NOT NULL, " +
                "`id` TEXT NOT NULL, `caseId` TEXT NOT NULL, `sourceUrl` TEXT NOT NULL, " +
                "`rowKey` TEXT NOT NULL, `kind` TEXT NOT NULL, `requestId` TEXT NOT NULL, " +
                "`version` INTEGER NOT NULL, `rawJson` TEXT NOT NULL, `phase` TEXT NOT NULL, " +
                "`targetId` TEXT, `decisionJson` TEXT, `updatedAtMillis` INTEGER NOT NULL, " +
                "PRIMARY KEY(`ownerId`,`id`))"
        )
        // Allows one row per owner, case, sourceUrl and rowKey.
        db.execSQL(
            "CREATE UNIQUE INDEX IF NOT EXISTS `index_guest_source_rows_ownerId_caseId_sourceUrl_rowKey` " +
                "ON `guest_source_rows` (`ownerId`,`caseId`,`sourceUrl`,`rowKey`)"
        )
      }
    }
