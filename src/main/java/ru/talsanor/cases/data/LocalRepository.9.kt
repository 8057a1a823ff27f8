package ru.talsanor.cases.data

import androidx.room.withTransaction
import ru.talsanor.cases.domain.CaseEventRecord
import ru.talsanor.cases.domain.FieldScope
import ru.talsanor.cases.domain.FieldValueData
import ru.talsanor.cases.domain.HearingRecord
import ru.talsanor.cases.domain.RecordRules
import ru.talsanor.cases.domain.ValidationException
import ru.talsanor.cases.domain.newId

class LocalRepository(
    internal val database: LocalDatabase,
    internal val dao: LocalDao,
    private val syncStore: LocalSyncStore?,
) : AutoCloseable {
    suspend fun saveHearing(record: HearingRecord, customValues: Map<String, FieldValueData> = emptyMap()): HearingRecord {
        val owner = currentOwner()
        val saved = database.withTransaction {
            val previous = previous(owner, record.id, "hearing", record.revision, record.ownerId, record.deleted)
            live(owner, record.caseId, "case")
            // A hearing stays in the case it was created under; any other caseId aborts the whole
            // transaction.
            if (previous != null && previous.parentId != record.caseId) {
                throw ValidationException("Заседание нельзя перенести в другое дело")
            }
            val normalized = RecordRules.hearing(record)
            // Custom field changes are worked out before the payload comparison, so an edit to
            // custom fields alone still produces a new revision.
            val customChanges = customChanges(owner, FieldScope.HEARING, record.id, customValues)
            val payload = RecordCodec.payload(normalized)
            // Nothing changed: keep the stored row untouched
            if (previous != null && previous.payload == payload && customChanges.isEmpty()) {
                return@withTransaction RecordCodec.hearing(previous)
            }
            // Revision counts up from the stored row: none stored gives 1, stored 4 gives 5.
            val row = RecordEntity(
                owner, record.id, "hearing", record.caseId, (previous?.revision ?: 0L) + 1, false, payload
            )
            dao.putRecord(row)
            // One operation id ties the history entry, the sync queue entry and the custom field
            // writes to the same save.
            val operation = newId()
            history(owner, row, previous, if (previous == null) "Добавлено заседание" else "Изменено заседание", operation)
            // With no sync store, the change is saved and logged but never queued.
            syncStore?.enqueue("hearing", row.id, row.parentId, previous, row, operation)
            writeCustom(owner, FieldScope.HEARING, row.id, record.caseId, customChanges, operation)
            RecordCodec.hearing(row)
        }
        // Runs after commit, even when nothing was written.
        pendingChanged()
        return saved
    }

    suspend fun saveEvent(record: CaseEventRecord): CaseEventRecord {
        val owner = currentOwner()
        val saved = database.withTransaction {
            val previous = previous(owner, record.id, "case_event", record.revision, record.ownerId, record.deleted)
            live(owner, record.caseId, "case")
            if (previous != null && previous.parentId != record.caseId) {
                throw ValidationException("Событие нельзя перенести в другое дело")
            }
            val normalized = RecordRules.event(record)
            val payload = RecordCodec.payload(normalized)
            // Nothing changed: keep the stored row untouched
            if (previous != null && previous.payload == payload) {
                return@withTransaction RecordCodec.event(previous)
            }
            val row = RecordEntity(
                owner, record.id, "case_event", record.caseId, (previous?.revision ?: 0L) + 1, false, payload
            )
            val operation = newId()
            dao.putRecord(row)
            history(owner, row, previous, if (previous == null) "Добавлено событие" else "Изменено событие", operation)
            syncStore?.enqueue("case_event", row.id, row.parentId, previous, row, operation)
            RecordCodec.event(row)
        }
        pendingChanged()
        return saved
    }
}
