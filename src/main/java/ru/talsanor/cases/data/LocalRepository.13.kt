package ru.talsanor.cases.data

import androidx.room.withTransaction
import ru.talsanor.cases.domain.FieldDefinition
import ru.talsanor.cases.domain.FieldValueData
import ru.talsanor.cases.domain.RecordRules
import ru.talsanor.cases.domain.StaleRevisionException
import ru.talsanor.cases.domain.ValidationException
import ru.talsanor.cases.domain.newId

// This file shows part 13 of 24 of the LocalRepository class. This part holds the
// private save path for field definitions, which checks usage and options, writes
// the new record, logs its history and queues a sync entry, and the public hide
// operation, which marks a definition as deleted inside a transaction.
// Members used here that are declared in other parts:
//   private suspend fun currentOwner(): String
//   private suspend fun live(ownerId: String, id: String, kind: String): RecordEntity
//   private suspend fun previous(ownerId: String, id: String, kind: String, revision: Long, declared: String, deleted: Boolean): RecordEntity?
//   private suspend fun history(ownerId: String, row: RecordEntity, before: RecordEntity?, summary: String, operationId: String)
//   suspend fun saveDefinition(record: FieldDefinition): FieldDefinition
//   private fun pendingChanged()
class LocalRepository internal constructor(
    internal val database: LocalDatabase,
    internal val dao: LocalDao,
    private val syncStore: LocalSyncStore?,
) : AutoCloseable {

    private suspend fun saveDefinition(ownerId: String, record: FieldDefinition): FieldDefinition {
        val before = previous(ownerId, record.id, "field_definition", record.revision, record.ownerId, record.deleted)
        val value = RecordRules.definition(record)
        before?.let {
            val old = RecordCodec.definition(it)
            val used = dao.valuesUsing(ownerId, record.id)
            if (used.isNotEmpty()) {
                // Once any value uses the field, its type and scope are fixed.
                if (old.type != value.type || old.scope != value.scope) {
                    throw ValidationException("Тип и область используемого поля нельзя менять без переноса значений")
                }
                // Only choice values are checked; every option id already chosen must remain among
                // the new options.
                val selected = used.map { row -> row.valueJson }
                    .map { json -> RecordCodec.fieldData(json) }
                    .filterIsInstance<FieldValueData.ChoiceValue>()
                    .map { it.optionId }
                if (selected.any { option -> value.options.none { it.id == option } }) {
                    throw ValidationException("Вариант уже используется и должен остаться в поле")
                }
            }
        }
        val payload = RecordCodec.payload(value)
        // An unchanged payload returns the stored record without a new revision, history entry or
        // sync entry.
        if (before?.payload == payload) return RecordCodec.definition(before)
        // Revision is the previous one plus one, so a new record starts at 1 and revision 4
        // becomes 5.
        val row = RecordEntity(ownerId, record.id, "field_definition", null, (before?.revision ?: 0L) + 1, false, payload)
        // One operation id links the history entry and the sync entry for this write.
        val op = newId()
        dao.putRecord(row)
        history(ownerId, row, before, if (before == null) "Создано дополнительное поле" else "Изменено дополнительное поле", op)
        syncStore?.enqueue("field_definition", row.id, null, before, row, op)
        return RecordCodec.definition(row)
    }

    suspend fun hideDefinition(id: String, expectedRevision: Long) {
        val ownerId = currentOwner()
        database.withTransaction {
            val definition = RecordCodec.definition(live(ownerId, id, "field_definition"))
            // A mismatched revision throws before anything is written.
            if (definition.revision != expectedRevision) throw StaleRevisionException()
            saveDefinition(ownerId, definition.copy(deleted = true))
        }
        // Runs only after the transaction finished without throwing.
        pendingChanged()
    }

}
