package ru.talsanor.cases.data

import org.json.JSONArray
import org.json.JSONObject
import ru.talsanor.cases.domain.StaleRevisionException
import ru.talsanor.cases.domain.ValidationException
import ru.talsanor.cases.domain.newId

class LocalSyncStore(
    private val dao: LocalDao,
    private val owner: String,
    private val terminal: Set<String>,
) {

    suspend fun resolve(
        operationId: String,
        keepLocal: Boolean,
        expectedRevision: Long,
    ) {
        val row = dao.conflict(owner, operationId)
            ?: throw ValidationException("Конфликт уже недоступен")
        // A conflict is resolved only once: it must still be pending at exactly the revision the
        // caller saw.
        if (row.status != "pending" || row.revision != expectedRevision) {
            throw StaleRevisionException("Конфликт уже изменился. Откройте актуальные значения")
        }
        val current = JSONObject(row.currentJson)
        if (current.optBoolean("deleted") && keepLocal)
            throw ValidationException("Удалённую запись нельзя восстановить старым изменением")
        // With a server-side conflict id, the choice is sent to the server and nothing is rebuilt
        // locally here.
        if (row.serverId != null) {
            val a = JSONObject(row.attemptedJson)
            // The patch is taken from "patch", else built from "values", else left empty.
            val p = a.optJSONArray("patch")
                ?: a.optJSONObject("values")?.let(SyncCodec::patch)
                ?: JSONArray()
            val body = JSONObject()
                .put("operation_id", newId())
                .put("conflict_revision", row.serverRevision)
                .put("base_revision", current.getLong("revision"))
                .put(
                    "action",
                    if (keepLocal) if (a.optBoolean("delete")) "delete" else "apply"
                    else "keep_server",
                )
            if (keepLocal && !a.optBoolean("delete")) body.put("patch", p)
            queueAction(row.kind, row.entityId, "/v1/edit-conflicts/${row.serverId}/resolve", body.toString())
            // Bumping the revision makes a repeated call with the same expectedRevision fail as
            // stale; the row stays "resolving" until the server answers.
            dao.putConflict(row.copy(status = "resolving", revision = row.revision + 1))
            touch()
            return
        }
        if (row.code != "generation_changed") {
            if (keepLocal) throw ValidationException(
                "Исправьте данные в карточке перед повторной отправкой; исходный черновик сохранён",
            )
            // Отменяется только исходное действие; локальная проекция не сбрасывается.
            dao.operation(owner, operationId)?.let {
                dao.putOperation(it.copy(status = "cancelled"))
            }
            dao.putConflict(row.copy(status = "resolved", revision = row.revision + 1))
            touch(); rebuild(); return
        }
        if (keepLocal && current.optBoolean("_action_only"))
            throw ValidationException("Сначала обновите предложение или закрепление и выберите актуальное действие")
        // Отменяем незавершённые операции этой записи, отклонённые из-за смены поколения.
        dao.outbox(owner).filter {
            it.kind == row.kind && it.entityId == row.entityId &&
                    it.status !in terminal && it.resultJson?.let { r ->
                JSONObject(r).optString("code") == "generation_changed"
            } == true
        }.forEach { dao.putOperation(it.copy(status = "cancelled")) }
        dao.putConflict(row.copy(status = "resolved", revision = row.revision + 1))
        if (!keepLocal) {
            // Without a shadow the record has no server copy, so keeping the server side drops the
            // local one.
            if (dao.shadow(owner, row.kind, row.entityId) == null)
                discardProjection(row.kind, row.entityId)
            touch(); rebuild(); return
        }
        val attempted = JSONObject(row.attemptedJson)
        val intended = attempted.optJSONObject("values") ?: JSONObject()
        val base = dao.shadow(owner, row.kind, row.entityId)
        val baseObj = base?.let { JSONObject(it.json) }
        if (baseObj != null) intended.remove("_initial_proceeding_assignment")
        // With no shadow and a delete attempt there is nothing on the server to change, so only
        // the local projection goes.
        if (baseObj != null || !attempted.optBoolean("delete"))
            enqueueValues(
                row.kind, row.entityId,
                dao.record(owner, row.entityId)?.parentId
                    ?: baseObj?.let { parent(row.kind, it) }
                    ?: if (row.kind == "enforcement_payment" || row.kind == "case") null else row.caseId,
                baseObj,
                if (baseObj == null) intended else SyncCodec.apply(baseObj, intended),
                attempted.optBoolean("delete"),
                newId(),
            )
        else discardProjection(row.kind, row.entityId)
        touch()
        rebuild()
    }

}
