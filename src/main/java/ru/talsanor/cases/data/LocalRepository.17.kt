package ru.talsanor.cases.data

import androidx.room.withTransaction
import ru.talsanor.cases.domain.RemoteEntity
import ru.talsanor.cases.domain.SyncOperation
import ru.talsanor.cases.domain.SyncOperationResult

class LocalRepository internal constructor(
    internal val database: LocalDatabase,
) : AutoCloseable {
    suspend fun freezeNextOperation(): SyncOperation? {
        currentOwner()
        // The transaction makes whatever next() reads and changes commit or roll back together.
        return database.withTransaction { requiredSync().next() }
    }

    suspend fun acknowledgeSync(result: SyncOperationResult) {
        currentOwner()
        database.withTransaction { requiredSync().acknowledge(result) }
    }

    suspend fun applyBootstrap(
        items: List<RemoteEntity>,
        cursor: String,
        generation: String? = null,
    ) {
        currentOwner()
        // A blank cursor fails with IllegalArgumentException before the transaction opens.
        require(cursor.isNotBlank())
        // One Room transaction: if apply throws, neither the items nor the new cursor are written.
        database.withTransaction { requiredSync().apply(items, cursor, bootstrap = true, generation) }
    }

    suspend fun applyChanges(items: List<RemoteEntity>, cursor: String) {
        currentOwner()
        require(cursor.isNotBlank())
        database.withTransaction { requiredSync().apply(items, cursor) }
    }

    suspend fun applyRemoteEntities(items: List<RemoteEntity>) {
        currentOwner()
        database.withTransaction { requiredSync().apply(items) }
    }

}
