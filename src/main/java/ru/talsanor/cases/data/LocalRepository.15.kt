package ru.talsanor.cases.data

import androidx.room.withTransaction
import ru.talsanor.cases.domain.HistoryChange
import ru.talsanor.cases.domain.HistoryEntry
import ru.talsanor.cases.domain.StaleRevisionException
import ru.talsanor.cases.domain.ValidationException
import ru.talsanor.cases.domain.newId
import ru.talsanor.cases.domain.requireUuid

class LocalRepository(
    private val clock: () -> Long,
    private val database: LocalDatabase,
    private val dao: LocalDao,
    private val syncStore: LocalSyncStore?
) : AutoCloseable {

    // Deletes a record together with its dependent records, reminder rules, case links and field values,
    // writing history for each inside one local transaction.
    private suspend fun delete(id: String, revision: Long, kind: String) {
        val owner = currentOwner()
        requireUuid(id)
        database.withTransaction {
            val row = dao.record(owner, id)?.takeIf { it.kind == kind }
                ?: throw ValidationException("Запись не найдена в этом локальном пространстве")
            if (syncStore?.hasOpenConflict(kind, id) == true) {
                throw ValidationException("Сначала решите конфликт этой записи")
            }
            // An already deleted record returns before the revision check, so repeating a delete
            // with an old revision does nothing and does not throw.
            if (row.deleted) return@withTransaction
            if (row.revision != revision) throw StaleRevisionException()
            val caseId = requireNotNull(recordCaseId(owner, row))
            if (kind != "case") live(owner, caseId, "case")
            val records = dao.records(owner)
            val direct = if (kind in setOf("case", "enforcement")) {
                records.filter { !it.deleted && it.parentId == id && it.kind in setOf("hearing", "case_event", "enforcement", "enforcement_payment") }
            } else {
                emptyList()
            }
            // A case also removes the payments of its enforcements, two levels down. A deleted
            // enforcement removes its own payments through direct.
            val extra = direct.filter { kind == "case" && it.kind == "enforcement" }.map { it.id }
            val extraRecords = records.filter { !it.deleted && it.kind == "enforcement_payment" && it.parentId in extra }
            val ids = (listOf(row) + direct + extraRecords).map { it.id }.toSet()
            val rules = records.filter { !it.deleted && it.kind == "reminder_rule" && it.parentId in ids }
            // Links are removed only with a case, and only when either side refers to this case
            // id.
            val links = if (kind == "case") records.filter { it.kind == "case_link" && !it.deleted && RecordCodec.caseLink(it).otherCaseId(id) != null } else emptyList()
            val deleted = listOf(row) + direct + extraRecords + rules + links
            // One operation id groups the queue entry and every history row of this delete.
            val operation = newId()
            // Only the top record goes into the sync queue. The dependents are marked deleted
            // locally under the same operation id.
            syncStore?.enqueue(kind, row.id, row.parentId, row, row.copy(deleted = true), operation)
            deleted.forEach { item ->
                dao.putRecord(item.copy(revision = item.revision + 1, deleted = true))
                dao.insertHistory(RecordCodec.history(HistoryEntry(
                    ownerId = owner,
                    recordType = item.kind,
                    recordId = item.id,
                    caseId = caseId,
                    revision = item.revision + 1,
                    changedAtUtcMillis = clock(),
                    operationId = operation,
                    eventType = when (item.kind) {
                        "case" -> "Дело удалено"
                        "hearing" -> "Заседание удалено"
                        "enforcement" -> "Исполнительное производство удалено"
                        "enforcement_payment" -> "Выплата удалена"
                        else -> "Событие удалено"
                    },
                    changes = listOf(HistoryChange("deleted", "Удалено", "Нет", "Да"))
                )))
            }
            // This set includes the rules and links, so their field values are deleted as well.
            val deletedIds = deleted.map { it.id }.toSet()
            dao.values(owner).filter { !it.deleted && it.targetId in deletedIds }.forEach { value ->
                dao.putValue(value.copy(revision = value.revision + 1, deleted = true))
                dao.insertHistory(RecordCodec.history(HistoryEntry(
                    ownerId = owner,
                    recordType = "field_value",
                    recordId = value.id,
                    caseId = caseId,
                    revision = value.revision + 1,
                    changedAtUtcMillis = clock(),
                    operationId = operation,
                    eventType = "Значение поля удалено вместе с записью",
                    changes = listOf(HistoryChange("deleted", "Удалено", "Нет", "Да"))
                )))
            }
        }
        // This runs after the transaction, and also for an already deleted record, but not when a
        // check throws.
        pendingChanged()
    }
}
