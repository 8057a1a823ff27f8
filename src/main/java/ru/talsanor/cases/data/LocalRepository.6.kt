package ru.talsanor.cases.data

import androidx.room.withTransaction
import ru.talsanor.cases.domain.CaseRecord
import ru.talsanor.cases.domain.FieldScope
import ru.talsanor.cases.domain.FieldValueData
import ru.talsanor.cases.domain.HistoryChange
import ru.talsanor.cases.domain.HistoryEntry
import ru.talsanor.cases.domain.ProceedingChoice
import ru.talsanor.cases.domain.RecordRules
import ru.talsanor.cases.domain.caseProceeding
import ru.talsanor.cases.domain.newId

class LocalRepository(
    private val database: LocalDatabase,
    private val dao: LocalDao,
    private val clock: () -> Long = { System.currentTimeMillis() },
    private val syncStore: LocalSyncStore? = null,
) : AutoCloseable {
    suspend fun saveCase(
        record: CaseRecord,
        customValues: Map<String, FieldValueData>,
        proceedingChoice: ProceedingChoice,
    ): CaseRecord {
        val ownerId = currentOwner()
        val saved = database.withTransaction {
            // Reading the stored row inside the transaction keeps the comparison and the revision
            // increment consistent with what is written.
            val previous = previous(ownerId, record.id, "case", record.revision, record.ownerId, record.deleted)
            val prepared = RecordRules.case(record)
            val resolved = caseProceeding(prepared, previous?.let { caseWithAssignment(it) }, proceedingChoice)
            val changes = customChanges(ownerId, FieldScope.CASE, record.id, customValues)
            val payload = RecordCodec.payload(resolved)
            // Nothing changed: keep the stored row as it is.
            if (previous != null && previous.payload == payload && changes.isEmpty() && proceedingChoice != ProceedingChoice.MANUAL) {
                return@withTransaction RecordCodec.case(previous)
            }
            val row = RecordEntity(
                ownerId = ownerId, id = record.id, kind = "case", parentId = null,
                revision = (previous?.revision ?: 0L) + 1, deleted = false, payload = payload,
            )
            dao.putRecord(row)
            if (previous == null) {
                // A newly created case consumes the preview court requests made for it.
                dao.courtRequests(ownerId)
                    .filter { it.kind == "preview" && it.caseId == record.id }
                    .forEach { dao.putCourtRequest(it.copy(status = "consumed")) }
            }
            // One operation id ties the history entries, the sync entry and the custom field
            // writes into a single operation.
            val operationId = newId()
            history(
                ownerId,
                row,
                previous,
                if (previous == null) "Создано дело" else "Изменено дело",
                operationId,
            )
            // A manual choice forces a save even when nothing else changed, so this entry is
            // written only when the payload diff is empty; otherwise the confirmation would leave
            // no trace in history.
            if (
                proceedingChoice == ProceedingChoice.MANUAL &&
                previous != null &&
                RecordCodec.changes("case", previous.payload, payload).isEmpty()
            ) dao.insertHistory(
                RecordCodec.history(
                    HistoryEntry(
                        ownerId = ownerId,
                        entityKind = "case",
                        entityId = row.id,
                        recordId = row.id,
                        recordRevision = row.revision,
                        changedAt = clock(),
                        operationId = operationId,
                        summary = "Вид судопроизводства подтверждён вручную",
                        changes = listOf(
                            HistoryChange(
                                "manual_selection",
                                "Ручной выбор",
                                null,
                                resolved.proceedingType.label,
                            ),
                        ),
                    ),
                ),
            )
            // Without a sync store nothing is queued, though the row and history are still
            // written.
            syncStore?.enqueue(
                "case",
                row.id,
                null,
                previous,
                row,
                operationId,
                proceedingChoice == ProceedingChoice.MANUAL,
            )
            writeCustom(ownerId, FieldScope.CASE, row.id, row.id, changes, operationId)
            RecordCodec.case(row)
        }
        // Outside the transaction, so this runs only after the writes have committed.
        pendingChanged()
        return saved
    }

}
