package ru.talsanor.cases.data

import ru.talsanor.cases.domain.FieldScope
import ru.talsanor.cases.domain.FieldValueData
import ru.talsanor.cases.domain.RecordRules
import ru.talsanor.cases.domain.ValidationException

class LocalRepository(
    internal val dao: LocalDao,
    private val syncStore: LocalSyncStore?,
) : AutoCloseable {

    private suspend fun recordCaseId(ownerId: String, row: RecordEntity): String? = when (row.kind) {
        "case" -> row.id
        "case_link" -> RecordCodec.caseLink(row).caseAId
        // A reminder rule hangs either directly below a case or below a record that belongs to one.
        "reminder_rule" -> row.parentId?.let { parentId ->
            dao.record(ownerId, parentId)?.let { parent -> if (parent.kind == "case") parent.id else parent.parentId }
        }
        "enforcement_payment" -> row.parentId?.let { parentId ->
            dao.record(ownerId, parentId)?.parentId
        }
        else -> row.parentId
    }

    private suspend fun customChanges(
        ownerId: String,
        scope: FieldScope,
        targetId: String,
        values: Map<String, FieldValueData>,
    ): List<CustomChange> {
        val result = mutableListOf<CustomChange>()
        for ((definitionId, data) in values) {
            val definitionRow = live(ownerId, definitionId, "field_definition")
            val definition = RecordCodec.definition(definitionRow)
            // Definitions from another scope are rejected.
            if (definition.scope != scope) throw ValidationException("Область дополнительного поля не соответствует записи")
            val normalized = RecordRules.custom(definition, data)
            val entity = dao.value(ownerId, definitionId, scope.name, targetId)
            // An open sync conflict on this value blocks the whole save.
            if (entity != null && syncStore?.hasOpenConflict("field_value", entity.id) == true) {
                throw ValidationException("Сначала решите конфликт дополнительного поля. Черновик остался в форме")
            }
            if (entity?.deleted == true) throw ValidationException("Значение удалённой записи нельзя восстановить неявно")
            val currentData = entity?.valueJson
            // Stored JSON is compared with the encoding of the normalized value. With no stored
            // row, an empty value counts as no change, so no row is created for it.
            val changed = currentData != RecordCodec.fieldData(normalized) && (entity != null || normalized != FieldValueData.Empty)
            if (changed) {
                // The hidden check runs only on a real change, so a form that resends a hidden
                // field's current value still saves.
                if (definition.hidden) throw ValidationException("Скрытое поле доступно только для чтения")
                result += CustomChange(definition, entity, normalized)
            }
        }
        return result
    }
}
