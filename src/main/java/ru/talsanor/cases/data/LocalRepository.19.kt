package ru.talsanor.cases.data

import androidx.room.withTransaction
import kotlinx.coroutines.flow.MutableStateFlow
import ru.talsanor.cases.domain.CourtRequest
import ru.talsanor.cases.domain.RemoteEntity
import ru.talsanor.cases.domain.SyncOperation

// Suspending queries and transactions that read remote entities, court requests,
// pending actions and the sync generation for the current owner.
class LocalRepository private constructor(private val database: LocalDatabase) : AutoCloseable {
    private lateinit var owner: MutableStateFlow<String>
    private val dao: LocalDao = database.dao()

    /**
     * Kind is filtered in memory after loading every shadow row for the owner; no match gives an
     * empty list.
     */
    suspend fun remoteEntities(kind: String): List<RemoteEntity> =
        dao.shadows(currentOwner()).filter { it.kind == kind }.map { RemoteEntity(kind, it.json) }

    suspend fun replaceRemoteCollection(kind: String, items: List<RemoteEntity>) {
        // The owner is resolved first; its value is not passed on to the sync store.
        currentOwner()
        // Runs in one Room transaction, so if the replacement throws, none of its writes are kept.
        database.withTransaction { requiredSync().replaceCollection(kind, items) }
    }

    suspend fun pendingActions(): List<SyncOperation> {
        // The owner is resolved first; its value is not passed on to the sync store.
        currentOwner()
        return database.withTransaction { requiredSync().pendingActions() }
    }

    /**
     * Null when the owner has no sync meta row.
     */
    suspend fun syncGeneration(): String? = dao.syncMeta(currentOwner())?.generation

    suspend fun courtRequests(): List<CourtRequest> =
        dao.courtRequests(currentOwner()).map { it.domain() }

}
