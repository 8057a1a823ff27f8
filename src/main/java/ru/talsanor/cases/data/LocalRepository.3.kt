package ru.talsanor.cases.data

import org.json.JSONObject
import ru.talsanor.cases.domain.CaseRecord
import ru.talsanor.cases.domain.HistoryEntry
import ru.talsanor.cases.domain.ProceedingAssignment
import ru.talsanor.cases.domain.StaleRevisionException
import ru.talsanor.cases.domain.ValidationException
import ru.talsanor.cases.domain.requireUuid

class LocalRepository internal constructor(
    private val dao: LocalDao,
    private val clock: () -> Long,
    private val syncStore: LocalSyncStore? = null,
) : AutoCloseable {
    private fun declaredOwner(ownerId: String, declared: String) {
        // An empty declared owner is accepted as belonging to this space.
        if (declared.isNotEmpty() && declared != ownerId) {
            throw ValidationException("Запись принадлежит другому локальному пространству")
        }
    }

    private suspend fun caseWithAssignment(row: RecordEntity): CaseRecord =
        runCatching {
            val case = RecordCodec.case(row)
            // A payload that already has the legacy proceedingAssignment key is returned as
            // decoded, and the server shadow is never consulted.
            val hasLegacyKey = JSONObject(row.payload).has("proceedingAssignment")
            if (hasLegacyKey) return case
            // A pending local create that sets proceeding_type is newer than the shadow, so the
            // shadow's assignment must not override it.
            val hasPendingCreate = dao.outbox(row.ownerId).any { item ->
                item.kind == "case" &&
                    item.entityId == row.id &&
                    item.requestPath == null &&
                    item.status !in setOf("applied", "resolved", "cancelled") &&
                    JSONObject(item.intentJson).has("proceeding_type")
            }
            if (hasPendingCreate) return case

            // The assignment is taken from the server shadow only when the shadow
            // is live and matches the visible case row in id, owner and proceeding type.
            val shadow = dao.shadow(row.ownerId, "case", row.id)
                ?: return case
            // Shadow JSON that cannot be parsed or decoded falls back to the case without an
            // assignment instead of failing the read.
            runCatching {
                val document = JSONObject(shadow.json)
                if (
                    shadow.deleted ||
                    shadow.revision < 1L ||
                    document.getString("id") != row.id ||
                    document.optString("owner_id", row.ownerId) != row.ownerId ||
                    document.optString("proceeding_type", "unspecified") != case.proceedingType.key
                ) {
                    return case
                }
                val assignment = document.optJSONObject("proceeding_assignment")
                    ?.let(RecordCodec::assignment)
                    ?: return@runCatching case
                case.copy(proceedingAssignment = assignment)
            }.getOrElse { case }
        }.getOrElse { throw rethrow<Throwable>(it) }

    private suspend fun live(ownerId: String, id: String, kind: String): RecordEntity {
        id.requireUuid()
        val row = dao.record(ownerId, id)
            ?: throw ValidationException("Запись не найдена в этом локальном пространстве")
        // Deleted rows and rows of another kind give the same error as missing ones.
        if (row.deleted || row.kind != kind) {
            throw ValidationException("Запись не найдена в этом локальном пространстве")
        }
        return row
    }

    private suspend fun previous(
        ownerId: String,
        id: String,
        kind: String,
        revision: Long,
        declared: String,
        deleted: Boolean,
    ): RecordEntity? {
        declaredOwner(ownerId, declared)
        id.requireUuid()
        if (deleted) {
            throw ValidationException("Удаление выполняется отдельным действием")
        }
        val row = dao.record(ownerId, id)

        // An open sync conflict on this record blocks saving until it is resolved.
        if (syncStore?.hasOpenConflict(kind, id) == true) {
            throw ValidationException(
                "Сначала решите конфликт этой записи. Черновик остался в форме",
            )
        }
        val shadow = dao.shadow(ownerId, kind, id)
        // A record deleted on the server cannot be revived by an older draft.
        if (shadow?.deleted == true) {
            throw ValidationException(
                "Запись удалена на сервере; старый черновик не может её восстановить",
            )
        }
        if (row == null) {
            // With no local row, only revision 0 is accepted, which marks a create.
            if (revision != 0L) throw StaleRevisionException()
        } else {
            if (row.kind != kind || row.deleted) {
                throw ValidationException(
                    "Идентификатор уже используется или запись удалена",
                )
            }
            if (row.revision != revision) throw StaleRevisionException()
        }
        return row
    }

    private suspend fun history(
        ownerId: String,
        row: RecordEntity,
        before: RecordEntity?,
        summary: String,
        operationId: String,
    ) {
        val changes = RecordCodec.changes(row.kind, before?.payload, row.payload)
        // An update that changes nothing writes no history, but a create is always recorded, even
        // with no changes.
        if (before != null && changes.isEmpty()) return
        dao.insertHistory(
            RecordCodec.history(
                HistoryEntry(
                    ownerId = ownerId,
                    entityKind = row.kind,
                    entityId = row.id,
                    caseId = recordCaseId(ownerId, row),
                    revision = row.revision,
                    occurredAt = clock(),
                    requestId = operationId,
                    summary = summary,
                    changes = changes,
                ),
            ),
        )
    }

}
