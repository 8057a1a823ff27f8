package ru.talsanor.cases.data

import ru.talsanor.cases.domain.FieldScope
import ru.talsanor.cases.domain.HistoryChange
import ru.talsanor.cases.domain.HistoryEntry
import ru.talsanor.cases.domain.displayValue
import ru.talsanor.cases.domain.newId

class LocalRepository(
    private val dao: LocalDao,
    private val metadata: LocalMetadataStore? = null,
    private val offlineVault: OfflineVault = OfflineVault.Unavailable,
    private val clock: () -> Long,
    private val syncStore: LocalSyncStore? = null,
) : AutoCloseable {
    /**
     * Pairs a field's definition with its stored row (null when none exists yet) and the new
     * value.
     */
    private class CustomChange(val definition: FieldDefinitionData, val before: FieldValueEntity?, val value: FieldValueData)

    private suspend fun writeCustom(
        ownerId: String,
        scope: FieldScope,
        targetId: String,
        caseId: String?,
        changes: List<CustomChange>,
        operationId: String,
    ) {
        /**
         * An empty list writes nothing. All history rows from one call share operationId, while
         * each sync item gets its own new id.
         */
        changes.forEach { change ->
            val value =
                FieldValueEntity(
                    id = change.before?.id ?: newId(),
                    ownerId = ownerId,
                    definitionId = change.definition.id,
                    scope = scope.name,
                    targetId = targetId,
                    revision = (change.before?.revision ?: 0L) + 1,
                    deleted = false,
                    valueJson = RecordCodec.fieldData(change.value),
                )
            // An existing row keeps its id and its revision goes up by one (4 becomes 5). A first
            // value gets a new id and revision 1. Deleted is always cleared.
            dao.putValue(value)
            // Gets the old row along with the new one; a null old row marks a first write. Nothing
            // is queued when no sync store is set.
            syncStore?.enqueueField(change.before, value, caseId, newId())
            // One history entry per changed field, showing the old and new display values
            dao.insertHistory(
                RecordCodec.history(
                    HistoryEntry(
                        ownerId = ownerId,
                        entityType = "field_value",
                        entityId = value.id,
                        caseId = caseId,
                        revision = value.revision,
                        changedAt = clock(),
                        operationId = operationId,
                        summary = "Изменено поле «${change.definition.label}»",
                        changes =
                            listOf(
                                HistoryChange(
                                    "value",
                                    change.definition.label,
                                    change.before?.let { displayValue(RecordCodec.fieldData(it.valueJson), change.definition) },
                                    displayValue(change.value, change.definition),
                                ),
                            ),
                    ),
                ),
            )
        }
    }

}
