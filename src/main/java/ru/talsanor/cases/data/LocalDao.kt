/*
 * Room data-access interface over the workspace, record, field value, history, sync, conflict,
 * court request and guest import tables. Every read except the workspace lookup filters by an
 * owner column, so callers must pass the owner id. Writes use Insert, which fails on an existing
 * primary key, or Upsert, which replaces the row with that key. Writes and one-shot reads are
 * suspend functions, while observeRevisions returns a Flow.
 */
package ru.talsanor.cases.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Upsert
import kotlinx.coroutines.flow.Flow

@Dao
interface LocalDao {
    @Insert
    suspend fun insertWorkspace(value: WorkspaceEntity)

    /**
     * The singleton id is placed into the SQL text at compile time, so this returns that single
     * row or null.
     */
    @Query("SELECT * FROM workspaces WHERE id = ${WorkspaceEntity.singletonId}")
    suspend fun workspace(): WorkspaceEntity?

    @Query("SELECT * FROM records WHERE ownerId = :ownerId")
    suspend fun records(ownerId: String): List<RecordEntity>

    /**
     * Returns null when the owner has no record with this id.
     */
    @Query("SELECT * FROM records WHERE ownerId = :ownerId AND id = :id")
    suspend fun record(ownerId: String, id: String): RecordEntity?

    @Upsert
    suspend fun putRecord(value: RecordEntity)

    @Query("SELECT * FROM field_values WHERE ownerId = :ownerId")
    suspend fun values(ownerId: String): List<FieldValueEntity>

    @Query(
        "SELECT * FROM field_values WHERE ownerId = :ownerId AND " +
            "definitionId = :definitionId AND targetKind = :targetKind AND targetId = :targetId"
    )
    /**
     * A field value is identified by definition plus target kind and id within the owner; returns
     * null if absent.
     */
    suspend fun value(
        ownerId: String,
        definitionId: String,
        targetKind: String,
        targetId: String
    ): FieldValueEntity?

    @Query(
        "SELECT * FROM field_values WHERE ownerId = :ownerId AND definitionId = :definitionId"
    )
    /**
     * Returns the values of one definition across all targets.
     */
    suspend fun valuesUsing(
        ownerId: String,
        definitionId: String
    ): List<FieldValueEntity>

    @Upsert
    suspend fun putValue(value: FieldValueEntity)

    @Query("SELECT * FROM history_events WHERE ownerId = :ownerId")
    suspend fun history(ownerId: String): List<HistoryEntity>

    /**
     * Plain insert: a history row whose primary key already exists makes the insert fail rather
     * than replace it.
     */
    @Insert
    suspend fun insertHistory(value: HistoryEntity)

    @Query("SELECT * FROM sync_meta WHERE ownerId = :ownerId")
    suspend fun syncMeta(ownerId: String): SyncMetaEntity?

    @Upsert
    suspend fun putSyncMeta(value: SyncMetaEntity)

    /**
     * Oldest operation first, ordered by createdAt ascending.
     */
    @Query("SELECT * FROM sync_operations WHERE ownerId = :ownerId ORDER BY createdAt")
    suspend fun outbox(ownerId: String): List<SyncOutboxEntity>

    /**
     * Returns the row id Room assigns to the new outbox row.
     */
    @Insert
    suspend fun insertOperation(value: SyncOutboxEntity): Long

    @Query("SELECT * FROM sync_operations WHERE ownerId = :ownerId AND id = :id")
    suspend fun operation(ownerId: String, id: String): SyncOutboxEntity?

    @Upsert
    suspend fun putOperation(value: SyncOutboxEntity)

    /**
     * Emits again whenever records or field_values change; UNION ALL keeps equal revisions from
     * both tables, and ORDER BY 1 sorts the combined list ascending.
     */
    @Query("SELECT revision FROM records WHERE ownerId = :ownerId UNION ALL SELECT revision FROM field_values WHERE ownerId = :ownerId ORDER BY 1")
    fun observeRevisions(ownerId: String): Flow<List<Long>>

    @Upsert
    suspend fun putShadow(value: RemoteShadowEntity)

    @Query("SELECT * FROM remote_item_shadows WHERE ownerId = :ownerId")
    suspend fun shadows(ownerId: String): List<RemoteShadowEntity>

    @Query("SELECT * FROM remote_item_shadows WHERE ownerId = :ownerId AND entityKind = :kind AND entityId = :id")
    suspend fun shadow(ownerId: String, kind: String, id: String): RemoteShadowEntity?

    @Query("DELETE FROM remote_item_shadows WHERE ownerId = :ownerId")
    suspend fun clearShadows(ownerId: String)

    /**
     * Removes shadows of one kind only, unlike clearShadows, which removes every kind for the
     * owner.
     */
    @Query("DELETE FROM remote_item_shadows WHERE ownerId = :ownerId AND entityKind = :kind")
    suspend fun clearShadowKind(ownerId: String, kind: String)

    @Upsert
    suspend fun putConflict(value: SyncConflictEntity)

    /**
     * Newest conflict first.
     */
    @Query("SELECT * FROM sync_conflicts WHERE ownerId = :ownerId ORDER BY createdAt DESC")
    suspend fun conflicts(ownerId: String): List<SyncConflictEntity>

    @Query("SELECT * FROM sync_conflicts WHERE ownerId = :ownerId AND id = :id")
    suspend fun conflict(ownerId: String, id: String): SyncConflictEntity?

    @Upsert
    suspend fun putCourtRequest(value: CourtRequestEntity)

    /**
     * Ordered by hearing date, with id breaking ties.
     */
    @Query("SELECT * FROM court_notification_requests WHERE ownerId = :ownerId ORDER BY hearingDate, id")
    suspend fun courtRequests(ownerId: String): List<CourtRequestEntity>

    @Query("SELECT * FROM court_notification_requests WHERE ownerId = :ownerId AND id = :id")
    suspend fun courtRequest(ownerId: String, id: String): CourtRequestEntity?

    @Insert
    suspend fun insertGuestImport(value: GuestImportEntity)

    /**
     * ownerId is matched against newOwnerId and sourceOwnerId against oldOwnerId.
     */
    @Query("SELECT * FROM guest_imports WHERE newOwnerId = :ownerId AND oldOwnerId = :sourceOwnerId")
    suspend fun guestImports(
        ownerId: String,
        sourceOwnerId: String
    ): List<GuestImportEntity>

    @Upsert
    suspend fun putGuestSourceRow(value: GuestSourceRowEntity)

    /**
     * Oldest source row first.
     */
    @Query("SELECT * FROM guest_source_rows WHERE ownerId = :ownerId ORDER BY createdAt")
    suspend fun guestSourceRows(ownerId: String): List<GuestSourceRowEntity>

    @Query("SELECT * FROM guest_source_rows WHERE ownerId = :ownerId AND id = :id")
    suspend fun guestSourceRow(ownerId: String, id: String): GuestSourceRowEntity?

    @Query("DELETE FROM history_events WHERE ownerId = :ownerId AND id = :id")
    suspend fun deleteHistory(ownerId: String, id: String)
}
