package ru.talsanor.cases.data

import org.json.JSONObject
import ru.talsanor.cases.domain.RemoteEntity

class LocalSyncStore internal constructor(
    private val dao: LocalDao,
    private val owner: String,
    private val rejectedCaseSourceCodes: Set<String>,
) {

    // Handles an operation the server refused: waits on a failed dependency, cancels a rejected case
    // source decision, reopens stale edit conflicts, or stores a new conflict for the user to resolve.
    private suspend fun reject(row: SyncOutboxEntity, status: Int, body: JSONObject) {
        val code = body.optString("code", "sync_error")
        // The operation row is not updated here, unlike in the other branches.
        if (code == "dependency_failed") {
            touch("Ожидается выполнение связанной операции"); return
        }
        if (status == 409 && code in rejectedCaseSourceCodes && isCaseSourceDecision(row)) {
            cancelRejectedCaseSourceDecision(row, code, body.toString()); touch(); return
        }
        if (status == 409 && code == "stale_conflict" && row.requestPath?.startsWith("/v1/edit-conflicts/") == true) {
            // For "/v1/edit-conflicts/42/resolve", split gives ["", "v1", "edit-conflicts", "42",
            // ...], so index 3 is the conflict id.
            val id = row.requestPath.split('/')[3]
            val conflicts = dao.conflicts(owner).filter { it.serverId == id && it.status == "resolving" }
            // With no conflict in "resolving" state, control falls through and a new conflict is
            // stored below.
            if (conflicts.isNotEmpty()) {
                body.optJSONObject("current")?.let { putRemote(RemoteEntity(row.kind, it.toString()), false) }
                dao.putOperation(row.copy(status = "cancelled", resultJson = body.toString(), errorCode = code))
                conflicts.forEach { old ->
                    val localShadow = dao.shadow(owner, old.kind, old.entityId)
                    // The local shadow wins over the server's current copy, and the old conflict's
                    // value is the last resort.
                    val currentJson = localShadow?.json ?: body.optJSONObject("current")?.toString() ?: old.currentJson
                    dao.putConflict(old.copy(status = "pending", revision = old.revision + 1,
                        currentJson = currentJson,
                        message = "Запись снова изменилась. Сравните актуальные значения и выберите решение"))
                }
                touch(); return
            }
        }
        val current = body.optJSONObject("current")
            ?: dao.shadow(owner, row.kind, row.entityId)?.let { JSONObject(it.json) }
            ?: JSONObject().put("id", row.entityId).put("revision", 0)
        val mine = (row.frozenJson?.let(::JSONObject) ?: JSONObject().put("values", JSONObject(row.intentJson)))
            .put("delete", row.action == "delete").put("create", row.action == "create")
        val old = dao.conflict(owner, row.operationId)
        val code2 = SyncCodec.text(body, "conflict_id")
        val caseId = caseId(row.kind, row.entityId, row.parentId)
        val message = when (code) {
            "entity_deleted" -> "Запись удалена на сервере. Локальный черновик сохранён в конфликте"
            "edit_conflict" -> "Одно поле изменено на телефоне и на сервере"
            else -> "Изменения не приняты сервером. Локальные данные сохранены"
        }
        // Each repeated rejection of the same operation raises the conflict revision: 1, then 2,
        // and so on.
        dao.putConflict(SyncConflictEntity(owner, row.operationId, code2, row.kind, row.entityId, caseId,
            code, message, mine.toString(), current.toString(), (old?.revision ?: 0L) + 1,
            body.optLong("conflict_revision", 1)))
        dao.putOperation(row.copy(status = if (status == 409) "conflict" else "error",
            resultJson = body.toString(), errorCode = code))
        touch()
        // The revision > 0 check keeps the id-only placeholder with revision 0 from being stored
        // as a remote entity.
        if (current.optBoolean("deleted") && row.kind in SyncCodec.supported && current.optLong("revision") > 0) {
            putRemote(RemoteEntity(row.kind, current.toString()), false)
        }
    }

}
