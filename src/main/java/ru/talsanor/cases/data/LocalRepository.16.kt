package ru.talsanor.cases.data

import androidx.room.withTransaction
import kotlinx.coroutines.flow.Flow
import ru.talsanor.cases.domain.AppSnapshot
import ru.talsanor.cases.domain.GuestCaseImportPreview
import ru.talsanor.cases.domain.GuestCaseImportResult
import ru.talsanor.cases.domain.GuestSourceTransfer
import ru.talsanor.cases.domain.SyncAccount
import ru.talsanor.cases.domain.SyncConflictView
import ru.talsanor.cases.domain.SyncSummary
import ru.talsanor.cases.domain.ValidationException

// This file holds one part of the LocalRepository class: the guest case preview and copy flows,
// pending-change notification, and the sync summary, cursor and bootstrap queries.
// Members used here but declared in other parts:
//   private suspend fun currentOwner(): String
//   private fun requiredSync(): LocalSyncStore
class LocalRepository private constructor(
    private val database: LocalDatabase,
    private val dao: LocalDao,
    private val syncStore: LocalSyncStore?,
    private val syncAccount: SyncAccount? = null,
    private val clock: () -> Long = { System.currentTimeMillis() },
    private val onPendingChanged: () -> Unit = {},
) : AutoCloseable {
    private fun pendingChanged() {
        // Without a sync store there is nothing to push, so this stays silent. runCatching keeps a
        // throwing listener from failing a write that has already committed.
        if (syncStore != null) runCatching { onPendingChanged() }
    }
    private val snapshots: Flow<AppSnapshot> = createObservedSnapshotFlow(dao)

    suspend fun previewGuestCases(
        source: AppSnapshot,
        provenance: GuestSourceTransfer? = null,
    ): GuestCaseImportPreview {
        // Result is unused; it runs before the account check.
        currentOwner()
        val account = syncAccount
            ?: throw ValidationException("\u0421\u043d\u0430\u0447\u0430\u043b\u0430 \u0432\u043e\u0439\u0434\u0438\u0442\u0435 \u0432 \u0430\u043a\u043a\u0430\u0443\u043d\u0442")
        // Unlike copy, a preview sends no pending-change notification.
        return database.withTransaction {
            GuestCaseImportStore(dao, requiredSync(), account, clock).preview(source, provenance)
        }
    }

    suspend fun copyGuestCases(
        source: AppSnapshot,
        selectedCaseIds: Set<String>,
        sourceFingerprint: String,
        provenance: GuestSourceTransfer? = null,
        guard: () -> Boolean = { true },
    ): GuestCaseImportResult {
        currentOwner()
        val account = syncAccount
            ?: throw ValidationException("\u0421\u043d\u0430\u0447\u0430\u043b\u0430 \u0432\u043e\u0439\u0434\u0438\u0442\u0435 \u0432 \u0430\u043a\u043a\u0430\u0443\u043d\u0442")
        return database.withTransaction {
            GuestCaseImportStore(dao, requiredSync(), account, clock)
                .copy(source, selectedCaseIds, sourceFingerprint, provenance, guard)
        }.also { pendingChanged() }
    }

    fun getSyncSummary(): Flow<SyncSummary> = snapshots.mapToSyncSummary()

    fun getSyncConflicts(): Flow<List<SyncConflictView>> = snapshots.mapToSyncConflicts()

    // Null when this owner has no sync meta row yet.
    suspend fun syncCursor(): String? = dao.syncMeta(currentOwner())?.cursor
    // A missing meta row, an unfinished bootstrap, or a null generation each require a fresh
    // bootstrap.
    suspend fun needsBootstrap(): Boolean = dao.syncMeta(currentOwner())?.let { !it.bootstrapped || it.generation == null } ?: true

    override fun close() = database.close()

}
