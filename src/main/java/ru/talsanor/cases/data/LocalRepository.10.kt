package ru.talsanor.cases.data

import android.content.Context
import androidx.room.withTransaction
import ru.talsanor.cases.domain.EnforcementRecord
import ru.talsanor.cases.domain.EnforcementRules
import ru.talsanor.cases.domain.FieldDefinition
import ru.talsanor.cases.domain.ValidationException
import ru.talsanor.cases.domain.newId

class LocalRepository(
    context: Context,
    private val onAuthFailure: (() -> Unit)? = null,
    private val onCoverageReset: (() -> Unit)? = null,
    remote: RemoteDataApi? = null,
    cipher: LocalCipher = CiphertextLocalCipher(LocalCipherContext.from(context))
) : AutoCloseable {
    internal val database = openLocalDatabase(context, cipher)
    internal val dao = database.dao()
    // Present only when a remote backend is configured; otherwise changes stay local.
    private val syncStore: LocalSyncStore? = remote?.let { LocalSyncStore(database, it) }

    suspend fun saveDefinition(record: FieldDefinition): FieldDefinition {
        val ownerId = currentOwner()
        return database.withTransaction { saveDefinition(ownerId, record) }.also { pendingChanged() }
    }
    suspend fun saveEnforcement(record: EnforcementRecord): EnforcementRecord {
        val ownerId = currentOwner()
        return database.withTransaction {
            val before = previous(ownerId, record.id, "enforcement", record.revision, record.ownerId, record.deleted)
            live(ownerId, record.caseId, "case")
            // A stored enforcement stays under the case it was first saved with.
            if (before != null && before.parentId != record.caseId) throw ValidationException("Исполнительное производство нельзя перенести в другое дело")
            val normalized = EnforcementRules.enforcement(record, before == null)
            val payload = RecordCodec.payload(normalized)
            // Nothing changed: keep the stored revision and skip history and sync.
            if (before != null && before.payload == payload) return@withTransaction RecordCodec.enforcement(before)
            // Revision counts up from the stored row, so a first save gets 1. A save always writes
            // the row as not deleted, under the case as parent.
            RecordEntity(ownerId, record.id, "enforcement", record.caseId, (before?.revision ?: 0L) + 1, false, payload).let {
                // One operation id is shared by the history entry and the sync queue entry, tying
                // the two to this single write.
                val operation = newId()
                dao.putRecord(it)
                history(ownerId, it, before, if (before == null) "Добавлено исполнительное производство" else "Изменено исполнительное производство", operation)
                syncStore?.enqueue(it.kind, it.id, it.parentId, before, it, operation)
                RecordCodec.enforcement(it)
            }
        }.also { pendingChanged() }
    }
}
