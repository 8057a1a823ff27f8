package ru.talsanor.cases.data

import android.content.Context
import androidx.room.Room
import androidx.room.withTransaction
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import ru.talsanor.cases.R
import ru.talsanor.cases.domain.RemoteEntity

data class LocalDocumentPayload(val document: DocumentEntity, val bytes: ByteArray?)

class LocalRepository(
    private val context: Context,
    session: SessionStore,
) : AutoCloseable {

    fun readiness(): StorageReadinessProbe.Readiness =
        StorageReadinessProbe.readiness(context)

    suspend fun markSyncError(message: String) {
        currentOwner()
        database.withTransaction { requiredSync().error(message) }
    }

    suspend fun markSyncSuccess() {
        currentOwner()
        database.withTransaction { requiredSync().success() }
    }

    suspend fun resolveSyncConflict(
        operationId: String,
        keepLocal: Boolean,
        expectedRevision: Long,
    ) {
        currentOwner()
        database.withTransaction {
            requiredSync().resolve(operationId, keepLocal, expectedRevision)
        }
        // This runs only after the transaction commits, so pending count observers see the
        // resolved state. If resolve throws, it is skipped.
        pendingChanged()
    }

    suspend fun queueAction(kind: String, entityId: String, requestPath: String, bodyJson: String): String {
        currentOwner()
        // The pending count refreshes only after the queued row commits. The value returned by
        // queueAction passes through unchanged.
        return database.withTransaction {
            requiredSync().queueAction(kind, entityId, requestPath, bodyJson)
        }.also { pendingChanged() }
    }

    suspend fun getRemoteEntity(kind: String, id: String): RemoteEntity? {
        val owner = currentOwner()
        // Returns null when this owner has no shadow row for the kind and id.
        return dao.shadow(owner, kind, id)?.let { RemoteEntity(kind, it.json) }
    }

    /**
     * A schema version change without a migration drops and recreates every table, so queued
     * actions and shadows are lost instead of the open failing.
     */
    private val database = Room.databaseBuilder(
        context,
        LocalDatabase::class.java,
        context.getString(R.string.local_database_name),
    ).fallbackToDestructiveMigration().build()
    private val dao = database.localDao()
    private val _pendingCount = MutableStateFlow(0)
    val pendingCount: StateFlow<Int> = _pendingCount
}
