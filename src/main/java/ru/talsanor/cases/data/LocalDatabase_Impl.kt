/*
 * Builds and checks the on-disk schema behind LocalDatabase: it creates eleven tables with their
 * composite keys, indices and foreign keys, drops them, verifies that an existing file still
 * matches that schema, and exposes the single data-access object. When the database is opened, the
 * framework asks createOpenDelegate for a delegate. It calls createAllTables on an empty file,
 * onValidateSchema on an existing one, and onOpen on every open. Enforcement of foreign keys and
 * change tracking start in onOpen. The same eleven table names recur in the create, drop,
 * validation, invalidation-tracker and clear lists, so a table added, renamed or removed must be
 * changed in all of them. The DAO is the only shared per-instance state and is created lazily on
 * first use.
 */
package ru.talsanor.cases.data

import androidx.room.InvalidationTracker
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.TableInfo
import androidx.room.util.TableInfo.Companion.read
import androidx.room.util.dropFtsSyncTriggers
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL
import kotlin.reflect.KClass

/**
 * Concrete subclass of LocalDatabase that supplies every schema hook the database framework calls.
 * The suppressions cover the underscore-prefixed local names and unchecked casts used throughout.
 */
@Suppress("ClassName", "UNCHECKED_CAST", "LocalVariableName")
public class LocalDatabase_Impl : LocalDatabase() {
  /**
   * Holds the one LocalDao_Impl for this database. Kotlin's default lazy is synchronized, so
   * concurrent first calls to dao() still share one instance, and nothing is built until dao() is
   * first called.
   */
  private val _localDao: Lazy<LocalDao> = lazy {
    // Receives this database, so every query the DAO runs goes through this instance's connections
    // and invalidation tracker.
    LocalDao_Impl(this)
  }

  /**
   * Returns the delegate that decides, on each open, whether to create tables, migrate, or just
   * validate. It also carries the hooks that prepare each connection.
   */
  protected override fun createOpenDelegate(): RoomOpenDelegate {
    // The first argument, 4, is the schema version compared against the version stored in the
    // file. The first string is the identity hash; it is the same value that createAllTables
    // writes into room_master_table, so the two must stay identical.
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(4,
        "6356fd1c8e6381b44d7f9dd80eb0c03d", "197f37175d7d02b44e29d0733001a3e7") {
      // Runs only against an empty file. Each statement uses IF NOT EXISTS, so running the
      // sequence twice leaves existing tables and indices as they were. The table and index
      // definitions must match, column for column, what onValidateSchema expects, or the next open
      // reports a mismatch.
      public override fun createAllTables(connection: SQLiteConnection) {
        // The primary key is (ownerId, id), so the same id may exist once per owner. The
        // self-referencing foreign key ties parentId to a row of the same owner. Because SQLite
        // skips the check when any child column is NULL, a NULL parentId means no parent. ON
        // DELETE RESTRICT makes deleting a row that still has children fail once foreign keys are
        // on.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `records` (`ownerId` TEXT NOT NULL, `id` TEXT NOT NULL, `kind` TEXT NOT NULL, `parentId` TEXT, `revision` INTEGER NOT NULL, `deleted` INTEGER NOT NULL, `payload` TEXT NOT NULL, PRIMARY KEY(`ownerId`, `id`), FOREIGN KEY(`ownerId`, `parentId`) REFERENCES `records`(`ownerId`, `id`) ON UPDATE NO ACTION ON DELETE RESTRICT )")
        // Serves lookups by owner, then kind, then the deleted flag. As a leftmost-prefix index,
        // it also serves filters on ownerId alone or on ownerId plus kind.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_records_ownerId_kind_deleted` ON `records` (`ownerId`, `kind`, `deleted`)")
        // Indexes the child side of the self foreign key, so SQLite can find a row's children
        // quickly when it checks the RESTRICT rule on delete.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_records_ownerId_parentId` ON `records` (`ownerId`, `parentId`)")
        // Both foreign keys point into records under the same owner and both child columns are NOT
        // NULL. Every value row therefore needs an existing definition row and an existing target
        // row, or the insert fails while foreign keys are on. targetKind is stored alongside the
        // keys but is not part of either foreign key.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `field_values` (`ownerId` TEXT NOT NULL, `id` TEXT NOT NULL, `definitionId` TEXT NOT NULL, `targetKind` TEXT NOT NULL, `targetId` TEXT NOT NULL, `revision` INTEGER NOT NULL, `deleted` INTEGER NOT NULL, `valueJson` TEXT NOT NULL, PRIMARY KEY(`ownerId`, `id`), FOREIGN KEY(`ownerId`, `definitionId`) REFERENCES `records`(`ownerId`, `id`) ON UPDATE NO ACTION ON DELETE RESTRICT , FOREIGN KEY(`ownerId`, `targetId`) REFERENCES `records`(`ownerId`, `id`) ON UPDATE NO ACTION ON DELETE RESTRICT )")
        // Allows at most one value row per owner, definition, target kind and target. A second
        // insert with the same four values breaks this unique index.
        connection.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_field_values_ownerId_definitionId_targetKind_targetId` ON `field_values` (`ownerId`, `definitionId`, `targetKind`, `targetId`)")
        // Indexes the targetId foreign key's child columns, used when SQLite checks whether a
        // records row can be deleted.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_field_values_ownerId_targetId` ON `field_values` (`ownerId`, `targetId`)")
        // Indexes the definitionId foreign key's child columns for the same RESTRICT check and for
        // lookups by definition.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_field_values_ownerId_definitionId` ON `field_values` (`ownerId`, `definitionId`)")
        // localSequence uses AUTOINCREMENT, so SQLite hands out ever-increasing numbers and never
        // reuses one, even after rows are deleted. The per-owner id is not the primary key; its
        // uniqueness comes from the next index.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `history` (`localSequence` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `ownerId` TEXT NOT NULL, `id` TEXT NOT NULL, `entityKind` TEXT NOT NULL, `entityId` TEXT NOT NULL, `caseId` TEXT, `entityRevision` INTEGER NOT NULL, `atMillis` INTEGER NOT NULL, `operationId` TEXT NOT NULL, `summary` TEXT NOT NULL, `changesJson` TEXT NOT NULL)")
        // Makes (ownerId, id) unique in history even though localSequence is the table's primary
        // key.
        connection.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_history_ownerId_id` ON `history` (`ownerId`, `id`)")
        // Supports per-owner lookups by caseId. caseId is nullable, and rows with NULL are still
        // indexed.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_history_ownerId_caseId` ON `history` (`ownerId`, `caseId`)")
        // Keyed by slot alone, so there is one row per slot and ownerId is just a value in it, not
        // part of the key.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `workspace` (`slot` INTEGER NOT NULL, `ownerId` TEXT NOT NULL, PRIMARY KEY(`slot`))")
        // Holds one sync-state row per owner. cursor, lastSyncedAtMillis, error and generation may
        // be NULL; bootstrapped is stored as an INTEGER.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `sync_meta` (`ownerId` TEXT NOT NULL, `origin` TEXT NOT NULL, `cursor` TEXT, `bootstrapped` INTEGER NOT NULL, `lastSyncedAtMillis` INTEGER, `error` TEXT, `revision` INTEGER NOT NULL, `generation` TEXT, PRIMARY KEY(`ownerId`))")
        // The three-column key lets the same id appear under different kinds for one owner without
        // colliding.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `remote_shadows` (`ownerId` TEXT NOT NULL, `kind` TEXT NOT NULL, `id` TEXT NOT NULL, `revision` INTEGER NOT NULL, `deleted` INTEGER NOT NULL, `json` TEXT NOT NULL, PRIMARY KEY(`ownerId`, `kind`, `id`))")
        // sequence is AUTOINCREMENT, so rows get strictly increasing numbers in insertion order
        // that are never reused. Nine columns, from parentId through expectedGeneration, are
        // nullable.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `sync_outbox` (`sequence` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `ownerId` TEXT NOT NULL, `operationId` TEXT NOT NULL, `kind` TEXT NOT NULL, `entityId` TEXT NOT NULL, `parentId` TEXT, `action` TEXT NOT NULL, `intentJson` TEXT NOT NULL, `beforeJson` TEXT, `baseRevision` INTEGER NOT NULL, `baseFieldsJson` TEXT NOT NULL, `dependenciesJson` TEXT NOT NULL, `frozenJson` TEXT, `requestPath` TEXT, `status` TEXT NOT NULL, `resultJson` TEXT, `error` TEXT, `expectedGeneration` TEXT)")
        // An operationId can appear only once per owner in the outbox. Inserting the same
        // operation twice breaks this index.
        connection.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_sync_outbox_ownerId_operationId` ON `sync_outbox` (`ownerId`, `operationId`)")
        // Supports finding outbox rows for one entity of one kind within an owner.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_sync_outbox_ownerId_kind_entityId` ON `sync_outbox` (`ownerId`, `kind`, `entityId`)")
        // Supports selecting an owner's outbox rows by status.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_sync_outbox_ownerId_status` ON `sync_outbox` (`ownerId`, `status`)")
        // Keyed by (ownerId, operationId), so an owner can hold at most one conflict row per
        // operation. The table has no foreign keys and no secondary indices.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `sync_conflicts` (`ownerId` TEXT NOT NULL, `operationId` TEXT NOT NULL, `serverId` TEXT, `kind` TEXT NOT NULL, `entityId` TEXT NOT NULL, `caseId` TEXT, `code` TEXT NOT NULL, `message` TEXT NOT NULL, `attemptedJson` TEXT NOT NULL, `currentJson` TEXT NOT NULL, `revision` INTEGER NOT NULL, `serverRevision` INTEGER NOT NULL, `status` TEXT NOT NULL, PRIMARY KEY(`ownerId`, `operationId`))")
        // Keyed by (ownerId, id). caseId is required, but no foreign key ties it to records, so
        // SQLite does not check that the case exists.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `court_requests` (`ownerId` TEXT NOT NULL, `id` TEXT NOT NULL, `caseId` TEXT NOT NULL, `kind` TEXT NOT NULL, `generation` TEXT NOT NULL, `sourceUrl` TEXT NOT NULL, `bodyJson` TEXT NOT NULL, `phase` TEXT NOT NULL, `remoteId` TEXT, `responseJson` TEXT, `error` TEXT, `createdAtMillis` INTEGER NOT NULL, `updatedAtMillis` INTEGER NOT NULL, `draftJson` TEXT, PRIMARY KEY(`ownerId`, `id`))")
        // Supports listing an owner's court requests for one case, optionally narrowed by kind.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_court_requests_ownerId_caseId_kind` ON `court_requests` (`ownerId`, `caseId`, `kind`)")
        // The four-column primary key makes each (owner, source owner, kind, source id) tuple
        // import at most once.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `guest_imports` (`ownerId` TEXT NOT NULL, `sourceOwnerId` TEXT NOT NULL, `kind` TEXT NOT NULL, `sourceId` TEXT NOT NULL, `targetId` TEXT NOT NULL, `sourceFingerprint` TEXT NOT NULL, `importedAtMillis` INTEGER NOT NULL, PRIMARY KEY(`ownerId`, `sourceOwnerId`, `kind`, `sourceId`))")
        // Also makes targetId unique per owner, so one target can be linked to only one imported
        // source.
        connection.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_guest_imports_ownerId_targetId` ON `guest_imports` (`ownerId`, `targetId`)")
        // Keyed by (ownerId, id). targetId and decisionJson may be NULL, while version and
        // updatedAtMillis are required integers.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `guest_source_rows` (`ownerId` TEXT NOT NULL, `id` TEXT NOT NULL, `caseId` TEXT NOT NULL, `sourceUrl` TEXT NOT NULL, `rowKey` TEXT NOT NULL, `kind` TEXT NOT NULL, `requestId` TEXT NOT NULL, `version` INTEGER NOT NULL, `rawJson` TEXT NOT NULL, `phase` TEXT NOT NULL, `targetId` TEXT, `decisionJson` TEXT, `updatedAtMillis` INTEGER NOT NULL, PRIMARY KEY(`ownerId`, `id`))")
        // A source row is identified per owner by case, source URL and row key. A second row with
        // the same four values breaks this index.
        connection.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_guest_source_rows_ownerId_caseId_sourceUrl_rowKey` ON `guest_source_rows` (`ownerId`, `caseId`, `sourceUrl`, `rowKey`)")
        // Bookkeeping table that holds the schema identity hash for this file.
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        // INSERT OR REPLACE keeps a single row with id 42, so rerunning creation overwrites the
        // stored hash instead of adding a second row.
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '6356fd1c8e6381b44d7f9dd80eb0c03d')")
      }

      // Drops the eleven data tables and leaves room_master_table in place. Dropping a table in
      // SQLite also drops its indices, so no separate index statements are needed.
      public override fun dropAllTables(connection: SQLiteConnection) {
        connection.execSQL("DROP TABLE IF EXISTS `records`")
        connection.execSQL("DROP TABLE IF EXISTS `field_values`")
        connection.execSQL("DROP TABLE IF EXISTS `history`")
        connection.execSQL("DROP TABLE IF EXISTS `workspace`")
        connection.execSQL("DROP TABLE IF EXISTS `sync_meta`")
        connection.execSQL("DROP TABLE IF EXISTS `remote_shadows`")
        connection.execSQL("DROP TABLE IF EXISTS `sync_outbox`")
        connection.execSQL("DROP TABLE IF EXISTS `sync_conflicts`")
        connection.execSQL("DROP TABLE IF EXISTS `court_requests`")
        connection.execSQL("DROP TABLE IF EXISTS `guest_imports`")
        connection.execSQL("DROP TABLE IF EXISTS `guest_source_rows`")
      }

      // Nothing is seeded after the tables are created.
      public override fun onCreate(connection: SQLiteConnection) {
      }

      public override fun onOpen(connection: SQLiteConnection) {
        connection.execSQL("PRAGMA foreign_keys = ON")
        internalInitInvalidationTracker(connection)
      }

      // Removes the full-text-search sync triggers before migrations run. No table created here is
      // a full-text table, and the tracker's shadow-table map is empty.
      public override fun onPreMigrate(connection: SQLiteConnection) {
        dropFtsSyncTriggers(connection)
      }

      // No extra work runs after migrations.
      public override fun onPostMigrate(connection: SQLiteConnection) {
      }

      // Checks each table in turn, in the same order used for creation. It builds the expected
      // columns, foreign keys and indices, reads the live structure from the file, and compares
      // the two. The first table that differs returns a failing result whose message shows both
      // the expected and the found structure. Only when all eleven match does it report success.
      public override fun onValidateSchema(connection: SQLiteConnection): ValidationResult {
        val _columnsRecords: MutableMap<String, TableInfo.Column> = mutableMapOf()
        // The Column arguments are name, declared type, not-null flag, 1-based position in the
        // primary key (0 means not part of it), default value, and origin. Here ownerId is 1 and
        // id is 2, matching PRIMARY KEY(ownerId, id).
        _columnsRecords.put("ownerId", TableInfo.Column("ownerId", "TEXT", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsRecords.put("id", TableInfo.Column("id", "TEXT", true, 2, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsRecords.put("kind", TableInfo.Column("kind", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsRecords.put("parentId", TableInfo.Column("parentId", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsRecords.put("revision", TableInfo.Column("revision", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsRecords.put("deleted", TableInfo.Column("deleted", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsRecords.put("payload", TableInfo.Column("payload", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        // Expected foreign keys are gathered in a set, so only membership is compared, not the
        // order in which they are added.
        val _foreignKeysRecords: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        // The arguments are referenced table, ON DELETE action, ON UPDATE action, child columns,
        // then parent columns. The column lists must pair in the same order as in the CREATE
        // statement: ownerId to ownerId, parentId to id.
        _foreignKeysRecords.add(TableInfo.ForeignKey("records", "RESTRICT", "NO ACTION",
            listOf("ownerId", "parentId"), listOf("ownerId", "id")))
        val _indicesRecords: MutableSet<TableInfo.Index> = mutableSetOf()
        // The Index arguments are name, unique flag, columns, then sort order per column. This
        // index is non-unique, with three ascending columns.
        _indicesRecords.add(TableInfo.Index("index_records_ownerId_kind_deleted", false,
            listOf("ownerId", "kind", "deleted"), listOf("ASC", "ASC", "ASC")))
        _indicesRecords.add(TableInfo.Index("index_records_ownerId_parentId", false,
            listOf("ownerId", "parentId"), listOf("ASC", "ASC")))
        // Combines the expected columns, foreign keys and indices into the description that is
        // compared against the file.
        val _infoRecords: TableInfo = TableInfo("records", _columnsRecords, _foreignKeysRecords,
            _indicesRecords)
        // Reads the table's actual columns, foreign keys and indices from the open connection.
        val _existingRecords: TableInfo = read(connection, "records")
        // A structural comparison. Any difference in a column's type, nullability or key position,
        // or in any foreign key or index, counts as a mismatch.
        if (!_infoRecords.equals(_existingRecords)) {
          // The message names the table and its entity class. trimMargin strips the leading pipe
          // prefixes so the expected and found descriptions each start on their own line.
          return ValidationResult(false, """
              |records(ru.talsanor.cases.data.RecordEntity).
              | Expected:
              |""".trimMargin() + _infoRecords + """
              |
              | Found:
              |""".trimMargin() + _existingRecords)
        }
        // field_values has the same two-column primary key layout as records, plus the checks for
        // its two foreign keys into records.
        val _columnsFieldValues: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsFieldValues.put("ownerId", TableInfo.Column("ownerId", "TEXT", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsFieldValues.put("id", TableInfo.Column("id", "TEXT", true, 2, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsFieldValues.put("definitionId", TableInfo.Column("definitionId", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsFieldValues.put("targetKind", TableInfo.Column("targetKind", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsFieldValues.put("targetId", TableInfo.Column("targetId", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsFieldValues.put("revision", TableInfo.Column("revision", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsFieldValues.put("deleted", TableInfo.Column("deleted", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsFieldValues.put("valueJson", TableInfo.Column("valueJson", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysFieldValues: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        // First foreign key: (ownerId, definitionId) must match (ownerId, id) of a records row.
        _foreignKeysFieldValues.add(TableInfo.ForeignKey("records", "RESTRICT", "NO ACTION",
            listOf("ownerId", "definitionId"), listOf("ownerId", "id")))
        // Second foreign key into the same table: (ownerId, targetId) must also match a records
        // row. Both must be present in the file for the sets to be equal.
        _foreignKeysFieldValues.add(TableInfo.ForeignKey("records", "RESTRICT", "NO ACTION",
            listOf("ownerId", "targetId"), listOf("ownerId", "id")))
        val _indicesFieldValues: MutableSet<TableInfo.Index> = mutableSetOf()
        // The only unique index on field_values. Its four columns must match the CREATE statement
        // in the same order.
        _indicesFieldValues.add(TableInfo.Index("index_field_values_ownerId_definitionId_targetKind_targetId",
            true, listOf("ownerId", "definitionId", "targetKind", "targetId"),
            listOf("ASC", "ASC", "ASC", "ASC")))
        _indicesFieldValues.add(TableInfo.Index("index_field_values_ownerId_targetId", false,
            listOf("ownerId", "targetId"), listOf("ASC", "ASC")))
        _indicesFieldValues.add(TableInfo.Index("index_field_values_ownerId_definitionId", false,
            listOf("ownerId", "definitionId"), listOf("ASC", "ASC")))
        val _infoFieldValues: TableInfo = TableInfo("field_values", _columnsFieldValues,
            _foreignKeysFieldValues, _indicesFieldValues)
        val _existingFieldValues: TableInfo = read(connection, "field_values")
        if (!_infoFieldValues.equals(_existingFieldValues)) {
          return ValidationResult(false, """
              |field_values(ru.talsanor.cases.data.FieldValueEntity).
              | Expected:
              |""".trimMargin() + _infoFieldValues + """
              |
              | Found:
              |""".trimMargin() + _existingFieldValues)
        }
        val _columnsHistory: MutableMap<String, TableInfo.Column> = mutableMapOf()
        // localSequence is the sole primary-key column (position 1), so every other history
        // column, including id, has position 0.
        _columnsHistory.put("localSequence", TableInfo.Column("localSequence", "INTEGER", true, 1,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsHistory.put("ownerId", TableInfo.Column("ownerId", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsHistory.put("id", TableInfo.Column("id", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsHistory.put("entityKind", TableInfo.Column("entityKind", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsHistory.put("entityId", TableInfo.Column("entityId", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsHistory.put("caseId", TableInfo.Column("caseId", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsHistory.put("entityRevision", TableInfo.Column("entityRevision", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsHistory.put("atMillis", TableInfo.Column("atMillis", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsHistory.put("operationId", TableInfo.Column("operationId", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsHistory.put("summary", TableInfo.Column("summary", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsHistory.put("changesJson", TableInfo.Column("changesJson", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        // An empty expected set still takes part in the comparison, so a history table in the file
        // that has any foreign key would fail validation.
        val _foreignKeysHistory: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesHistory: MutableSet<TableInfo.Index> = mutableSetOf()
        // Unique index expected on history: (ownerId, id), matching the CREATE UNIQUE INDEX
        // statement.
        _indicesHistory.add(TableInfo.Index("index_history_ownerId_id", true, listOf("ownerId", "id"),
            listOf("ASC", "ASC")))
        _indicesHistory.add(TableInfo.Index("index_history_ownerId_caseId", false,
            listOf("ownerId", "caseId"), listOf("ASC", "ASC")))
        val _infoHistory: TableInfo = TableInfo("history", _columnsHistory, _foreignKeysHistory,
            _indicesHistory)
        val _existingHistory: TableInfo = read(connection, "history")
        if (!_infoHistory.equals(_existingHistory)) {
          return ValidationResult(false, """
              |history(ru.talsanor.cases.data.HistoryEntity).
              | Expected:
              |""".trimMargin() + _infoHistory + """
              |
              | Found:
              |""".trimMargin() + _existingHistory)
        }
        val _columnsWorkspace: MutableMap<String, TableInfo.Column> = mutableMapOf()
        // slot is the sole primary-key column, and ownerId has position 0, so validation fails if
        // ownerId were part of the file's key.
        _columnsWorkspace.put("slot", TableInfo.Column("slot", "INTEGER", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsWorkspace.put("ownerId", TableInfo.Column("ownerId", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysWorkspace: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesWorkspace: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoWorkspace: TableInfo = TableInfo("workspace", _columnsWorkspace, _foreignKeysWorkspace,
            _indicesWorkspace)
        val _existingWorkspace: TableInfo = read(connection, "workspace")
        if (!_infoWorkspace.equals(_existingWorkspace)) {
          return ValidationResult(false, """
              |workspace(ru.talsanor.cases.data.WorkspaceEntity).
              | Expected:
              |""".trimMargin() + _infoWorkspace + """
              |
              | Found:
              |""".trimMargin() + _existingWorkspace)
        }
        val _columnsSyncMeta: MutableMap<String, TableInfo.Column> = mutableMapOf()
        // ownerId alone forms the sync_meta key, which gives one metadata row per owner.
        _columnsSyncMeta.put("ownerId", TableInfo.Column("ownerId", "TEXT", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsSyncMeta.put("origin", TableInfo.Column("origin", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        // Nullable columns are expected with the not-null flag false. A file where cursor is NOT
        // NULL would not match.
        _columnsSyncMeta.put("cursor", TableInfo.Column("cursor", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsSyncMeta.put("bootstrapped", TableInfo.Column("bootstrapped", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSyncMeta.put("lastSyncedAtMillis", TableInfo.Column("lastSyncedAtMillis", "INTEGER",
            false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSyncMeta.put("error", TableInfo.Column("error", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsSyncMeta.put("revision", TableInfo.Column("revision", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsSyncMeta.put("generation", TableInfo.Column("generation", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysSyncMeta: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesSyncMeta: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoSyncMeta: TableInfo = TableInfo("sync_meta", _columnsSyncMeta, _foreignKeysSyncMeta,
            _indicesSyncMeta)
        val _existingSyncMeta: TableInfo = read(connection, "sync_meta")
        if (!_infoSyncMeta.equals(_existingSyncMeta)) {
          return ValidationResult(false, """
              |sync_meta(ru.talsanor.cases.data.SyncMetaEntity).
              | Expected:
              |""".trimMargin() + _infoSyncMeta + """
              |
              | Found:
              |""".trimMargin() + _existingSyncMeta)
        }
        val _columnsRemoteShadows: MutableMap<String, TableInfo.Column> = mutableMapOf()
        // Key positions 1, 2 and 3 give the order ownerId, kind, id, matching PRIMARY KEY(ownerId,
        // kind, id).
        _columnsRemoteShadows.put("ownerId", TableInfo.Column("ownerId", "TEXT", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsRemoteShadows.put("kind", TableInfo.Column("kind", "TEXT", true, 2, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsRemoteShadows.put("id", TableInfo.Column("id", "TEXT", true, 3, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsRemoteShadows.put("revision", TableInfo.Column("revision", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsRemoteShadows.put("deleted", TableInfo.Column("deleted", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsRemoteShadows.put("json", TableInfo.Column("json", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysRemoteShadows: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesRemoteShadows: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoRemoteShadows: TableInfo = TableInfo("remote_shadows", _columnsRemoteShadows,
            _foreignKeysRemoteShadows, _indicesRemoteShadows)
        val _existingRemoteShadows: TableInfo = read(connection, "remote_shadows")
        if (!_infoRemoteShadows.equals(_existingRemoteShadows)) {
          return ValidationResult(false, """
              |remote_shadows(ru.talsanor.cases.data.RemoteShadowEntity).
              | Expected:
              |""".trimMargin() + _infoRemoteShadows + """
              |
              | Found:
              |""".trimMargin() + _existingRemoteShadows)
        }
        val _columnsSyncOutbox: MutableMap<String, TableInfo.Column> = mutableMapOf()
        // sequence is expected as the INTEGER primary key at position 1. AUTOINCREMENT itself is
        // not part of this comparison.
        _columnsSyncOutbox.put("sequence", TableInfo.Column("sequence", "INTEGER", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsSyncOutbox.put("ownerId", TableInfo.Column("ownerId", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsSyncOutbox.put("operationId", TableInfo.Column("operationId", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsSyncOutbox.put("kind", TableInfo.Column("kind", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsSyncOutbox.put("entityId", TableInfo.Column("entityId", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsSyncOutbox.put("parentId", TableInfo.Column("parentId", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsSyncOutbox.put("action", TableInfo.Column("action", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsSyncOutbox.put("intentJson", TableInfo.Column("intentJson", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsSyncOutbox.put("beforeJson", TableInfo.Column("beforeJson", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsSyncOutbox.put("baseRevision", TableInfo.Column("baseRevision", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSyncOutbox.put("baseFieldsJson", TableInfo.Column("baseFieldsJson", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSyncOutbox.put("dependenciesJson", TableInfo.Column("dependenciesJson", "TEXT", true,
            0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSyncOutbox.put("frozenJson", TableInfo.Column("frozenJson", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsSyncOutbox.put("requestPath", TableInfo.Column("requestPath", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsSyncOutbox.put("status", TableInfo.Column("status", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsSyncOutbox.put("resultJson", TableInfo.Column("resultJson", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsSyncOutbox.put("error", TableInfo.Column("error", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsSyncOutbox.put("expectedGeneration", TableInfo.Column("expectedGeneration", "TEXT",
            false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysSyncOutbox: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesSyncOutbox: MutableSet<TableInfo.Index> = mutableSetOf()
        // Unique index expected on (ownerId, operationId). The other two outbox indices are
        // expected to be non-unique.
        _indicesSyncOutbox.add(TableInfo.Index("index_sync_outbox_ownerId_operationId", true,
            listOf("ownerId", "operationId"), listOf("ASC", "ASC")))
        _indicesSyncOutbox.add(TableInfo.Index("index_sync_outbox_ownerId_kind_entityId", false,
            listOf("ownerId", "kind", "entityId"), listOf("ASC", "ASC", "ASC")))
        _indicesSyncOutbox.add(TableInfo.Index("index_sync_outbox_ownerId_status", false,
            listOf("ownerId", "status"), listOf("ASC", "ASC")))
        val _infoSyncOutbox: TableInfo = TableInfo("sync_outbox", _columnsSyncOutbox,
            _foreignKeysSyncOutbox, _indicesSyncOutbox)
        val _existingSyncOutbox: TableInfo = read(connection, "sync_outbox")
        if (!_infoSyncOutbox.equals(_existingSyncOutbox)) {
          return ValidationResult(false, """
              |sync_outbox(ru.talsanor.cases.data.SyncOutboxEntity).
              | Expected:
              |""".trimMargin() + _infoSyncOutbox + """
              |
              | Found:
              |""".trimMargin() + _existingSyncOutbox)
        }
        val _columnsSyncConflicts: MutableMap<String, TableInfo.Column> = mutableMapOf()
        // ownerId at position 1 and operationId at position 2 reproduce the composite key of
        // sync_conflicts.
        _columnsSyncConflicts.put("ownerId", TableInfo.Column("ownerId", "TEXT", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsSyncConflicts.put("operationId", TableInfo.Column("operationId", "TEXT", true, 2,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSyncConflicts.put("serverId", TableInfo.Column("serverId", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsSyncConflicts.put("kind", TableInfo.Column("kind", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsSyncConflicts.put("entityId", TableInfo.Column("entityId", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsSyncConflicts.put("caseId", TableInfo.Column("caseId", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsSyncConflicts.put("code", TableInfo.Column("code", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsSyncConflicts.put("message", TableInfo.Column("message", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsSyncConflicts.put("attemptedJson", TableInfo.Column("attemptedJson", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSyncConflicts.put("currentJson", TableInfo.Column("currentJson", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSyncConflicts.put("revision", TableInfo.Column("revision", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsSyncConflicts.put("serverRevision", TableInfo.Column("serverRevision", "INTEGER",
            true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSyncConflicts.put("status", TableInfo.Column("status", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysSyncConflicts: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesSyncConflicts: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoSyncConflicts: TableInfo = TableInfo("sync_conflicts", _columnsSyncConflicts,
            _foreignKeysSyncConflicts, _indicesSyncConflicts)
        val _existingSyncConflicts: TableInfo = read(connection, "sync_conflicts")
        if (!_infoSyncConflicts.equals(_existingSyncConflicts)) {
          return ValidationResult(false, """
              |sync_conflicts(ru.talsanor.cases.data.SyncConflictEntity).
              | Expected:
              |""".trimMargin() + _infoSyncConflicts + """
              |
              | Found:
              |""".trimMargin() + _existingSyncConflicts)
        }
        // court_requests expects no foreign keys and one non-unique index, matching its CREATE
        // statement.
        val _columnsCourtRequests: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsCourtRequests.put("ownerId", TableInfo.Column("ownerId", "TEXT", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsCourtRequests.put("id", TableInfo.Column("id", "TEXT", true, 2, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsCourtRequests.put("caseId", TableInfo.Column("caseId", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsCourtRequests.put("kind", TableInfo.Column("kind", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsCourtRequests.put("generation", TableInfo.Column("generation", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsCourtRequests.put("sourceUrl", TableInfo.Column("sourceUrl", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsCourtRequests.put("bodyJson", TableInfo.Column("bodyJson", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsCourtRequests.put("phase", TableInfo.Column("phase", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsCourtRequests.put("remoteId", TableInfo.Column("remoteId", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsCourtRequests.put("responseJson", TableInfo.Column("responseJson", "TEXT", false, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCourtRequests.put("error", TableInfo.Column("error", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsCourtRequests.put("createdAtMillis", TableInfo.Column("createdAtMillis", "INTEGER",
            true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCourtRequests.put("updatedAtMillis", TableInfo.Column("updatedAtMillis", "INTEGER",
            true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCourtRequests.put("draftJson", TableInfo.Column("draftJson", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysCourtRequests: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesCourtRequests: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesCourtRequests.add(TableInfo.Index("index_court_requests_ownerId_caseId_kind", false,
            listOf("ownerId", "caseId", "kind"), listOf("ASC", "ASC", "ASC")))
        val _infoCourtRequests: TableInfo = TableInfo("court_requests", _columnsCourtRequests,
            _foreignKeysCourtRequests, _indicesCourtRequests)
        val _existingCourtRequests: TableInfo = read(connection, "court_requests")
        if (!_infoCourtRequests.equals(_existingCourtRequests)) {
          return ValidationResult(false, """
              |court_requests(ru.talsanor.cases.data.CourtRequestEntity).
              | Expected:
              |""".trimMargin() + _infoCourtRequests + """
              |
              | Found:
              |""".trimMargin() + _existingCourtRequests)
        }
        val _columnsGuestImports: MutableMap<String, TableInfo.Column> = mutableMapOf()
        // The four key positions, 1 to 4, follow the order ownerId, sourceOwnerId, kind, sourceId.
        _columnsGuestImports.put("ownerId", TableInfo.Column("ownerId", "TEXT", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsGuestImports.put("sourceOwnerId", TableInfo.Column("sourceOwnerId", "TEXT", true, 2,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGuestImports.put("kind", TableInfo.Column("kind", "TEXT", true, 3, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsGuestImports.put("sourceId", TableInfo.Column("sourceId", "TEXT", true, 4, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsGuestImports.put("targetId", TableInfo.Column("targetId", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsGuestImports.put("sourceFingerprint", TableInfo.Column("sourceFingerprint", "TEXT",
            true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGuestImports.put("importedAtMillis", TableInfo.Column("importedAtMillis", "INTEGER",
            true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysGuestImports: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesGuestImports: MutableSet<TableInfo.Index> = mutableSetOf()
        // targetId uniqueness per owner is checked as a unique index, separate from the
        // four-column primary key.
        _indicesGuestImports.add(TableInfo.Index("index_guest_imports_ownerId_targetId", true,
            listOf("ownerId", "targetId"), listOf("ASC", "ASC")))
        val _infoGuestImports: TableInfo = TableInfo("guest_imports", _columnsGuestImports,
            _foreignKeysGuestImports, _indicesGuestImports)
        val _existingGuestImports: TableInfo = read(connection, "guest_imports")
        if (!_infoGuestImports.equals(_existingGuestImports)) {
          return ValidationResult(false, """
              |guest_imports(ru.talsanor.cases.data.GuestImportEntity).
              | Expected:
              |""".trimMargin() + _infoGuestImports + """
              |
              | Found:
              |""".trimMargin() + _existingGuestImports)
        }
        // guest_source_rows is the last table checked. If it differs, the failure message names
        // only this table.
        val _columnsGuestSourceRows: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsGuestSourceRows.put("ownerId", TableInfo.Column("ownerId", "TEXT", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsGuestSourceRows.put("id", TableInfo.Column("id", "TEXT", true, 2, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsGuestSourceRows.put("caseId", TableInfo.Column("caseId", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsGuestSourceRows.put("sourceUrl", TableInfo.Column("sourceUrl", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsGuestSourceRows.put("rowKey", TableInfo.Column("rowKey", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsGuestSourceRows.put("kind", TableInfo.Column("kind", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsGuestSourceRows.put("requestId", TableInfo.Column("requestId", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsGuestSourceRows.put("version", TableInfo.Column("version", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsGuestSourceRows.put("rawJson", TableInfo.Column("rawJson", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsGuestSourceRows.put("phase", TableInfo.Column("phase", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsGuestSourceRows.put("targetId", TableInfo.Column("targetId", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsGuestSourceRows.put("decisionJson", TableInfo.Column("decisionJson", "TEXT", false, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGuestSourceRows.put("updatedAtMillis", TableInfo.Column("updatedAtMillis", "INTEGER",
            true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysGuestSourceRows: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesGuestSourceRows: MutableSet<TableInfo.Index> = mutableSetOf()
        // Unique index expected over owner, case, source URL and row key, all ascending.
        _indicesGuestSourceRows.add(TableInfo.Index("index_guest_source_rows_ownerId_caseId_sourceUrl_rowKey",
            true, listOf("ownerId", "caseId", "sourceUrl", "rowKey"), listOf("ASC", "ASC", "ASC",
            "ASC")))
        val _infoGuestSourceRows: TableInfo = TableInfo("guest_source_rows", _columnsGuestSourceRows,
            _foreignKeysGuestSourceRows, _indicesGuestSourceRows)
        val _existingGuestSourceRows: TableInfo = read(connection, "guest_source_rows")
        if (!_infoGuestSourceRows.equals(_existingGuestSourceRows)) {
          return ValidationResult(false, """
              |guest_source_rows(ru.talsanor.cases.data.GuestSourceRowEntity).
              | Expected:
              |""".trimMargin() + _infoGuestSourceRows + """
              |
              | Found:
              |""".trimMargin() + _existingGuestSourceRows)
        }
        // Reached only when every one of the eleven tables matched its expected structure.
        return ValidationResult(true, null)
      }
    }
    return _openDelegate
  }

  /**
   * Lists the tables whose changes notify observers. Both maps are empty because no full-text
   * tables or views exist here. A table left out of this list would not trigger invalidation when
   * it changes.
   */
  protected override fun createInvalidationTracker(): InvalidationTracker {
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    val _viewTables: MutableMap<String, Set<String>> = mutableMapOf()
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "records", "field_values",
        "history", "workspace", "sync_meta", "remote_shadows", "sync_outbox", "sync_conflicts",
        "court_requests", "guest_imports", "guest_source_rows")
  }

  public override fun clearAllTables() {
    // true tells the clear routine that the schema has foreign keys. field_values is listed before
    // records, so its rows, which reference records, are deleted first.
    super.performClear(true, "field_values", "records", "history", "workspace", "sync_meta",
        "remote_shadows", "sync_outbox", "sync_conflicts", "court_requests", "guest_imports",
        "guest_source_rows")
  }

  /**
   * Maps the DAO class to the converter classes it requires, as reported by LocalDao_Impl. This
   * lets converters supplied when the database is built be matched to it.
   */
  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
    _typeConvertersMap.put(LocalDao::class, LocalDao_Impl.getRequiredConverters())
    return _typeConvertersMap
  }

  /**
   * No auto-migration specs are required, so the returned set is always empty.
   */
  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
    val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
    return _autoMigrationSpecsSet
  }

  public override
      /**
       * Always returns an empty list, so this class itself adds no automatic migrations between
       * schema versions.
       */
      fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>, AutoMigrationSpec>):
      List<Migration> {
    val _autoMigrations: MutableList<Migration> = mutableListOf()
    return _autoMigrations
  }

  /**
   * Returns the same lazily built DAO on every call. The first call constructs it.
   */
  public override fun dao(): LocalDao = _localDao.value
}
