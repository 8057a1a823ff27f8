package ru.talsanor.cases.data

import androidx.room.withTransaction
import ru.talsanor.cases.domain.HistoryChange
import ru.talsanor.cases.domain.HistoryEntry
import ru.talsanor.cases.domain.StaleRevisionException
import ru.talsanor.cases.domain.ValidationException
import ru.talsanor.cases.domain.newId
import ru.talsanor.cases.domain.requireUuid

class LocalRepository internal constructor(
    internal val database: LocalDatabase,
    internal val dao: LocalDao,
    private val syncStore: LocalSyncStore?,
    internal val clock: () -> Long = System::currentTimeMillis
) : AutoCloseable {

    // Soft-deletes a case link after checking its revision and open sync conflicts.
    suspend fun deleteCaseLink(id: String, expectedRevision: Long) {
        val ownerUserId = currentOwner()
        requireUuid(id)
        database.withTransaction {
            val record = dao.record(ownerUserId, id)?.takeIf { it.kind == "case_link" }
                ?: throw ValidationException("Связь не найдена в этом пространстве")
            // An already deleted link returns quietly before the revision check, so repeating a
            // delete with an old revision still succeeds and adds no history.
            if (record.deleted) return@withTransaction
            if (record.revision != expectedRevision) throw StaleRevisionException()
            val store = syncStore
            // With no sync store, the conflict check is skipped and nothing is enqueued.
            if (store?.hasOpenConflict("case_link", id) == true) {
                throw ValidationException("Сначала решите конфликт этой связи")
            }
            val deleted = record.copy(revision = record.revision + 1, deleted = true)
            // The same operation id links the queued sync change to its history entry.
            val operationId = newId()
            dao.putRecord(deleted)
            store?.enqueue("case_link", id, null, record, deleted, operationId)
            val entry = HistoryEntry(
                ownerUserId = ownerUserId,
                entityType = "case_link",
                entityId = id,
                caseId = RecordCodec.caseLink(record).caseAId,
                revision = deleted.revision,
                changedAt = clock(),
                operationId = operationId,
                title = "Связь дел удалена",
                changes = listOf(HistoryChange("deleted", "Связь удалена", "Нет", "Да"))
            )
            dao.insertHistory(RecordCodec.history(entry))
        }
        // Runs after the transaction commits, even when the link was already deleted.
        pendingChanged()
    }

}
