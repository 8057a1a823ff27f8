package ru.talsanor.cases.data

import org.json.JSONObject
import ru.talsanor.cases.domain.RemoteEntity
import ru.talsanor.cases.domain.SyncOperationResult
import ru.talsanor.cases.domain.ValidationException
import ru.talsanor.cases.domain.requireUuid

class LocalSyncStore(
    private val dao: LocalDao,
    private val owner: String,
    private val terminal: Set<String>,
) {
    // Applies the server's answer to a queued local operation and resolves any matching edit conflicts.
    suspend fun acknowledge(response: SyncOperationResult) {
        requireUuid(response.operationId)
        val row = dao.operation(owner, response.operationId)
            ?: throw ValidationException("Неизвестная операция синхронизации")
        // A row already in a terminal status is left as is, so a repeated acknowledgement changes
        // nothing.
        if (row.status in terminal) return
        // The body is parsed before the status check so a rejection can pass it on; a non-JSON
        // body throws here.
        val body = JSONObject(response.bodyJson)
        if (response.status !in 200..299) {
            // Anything other than auth, timeout, rate limit or a server error is a final rejection.
            if (response.status != 401 && response.status != 408 && response.status != 429 && response.status < 500) {
                reject(row, response.status, body)
                rebuild()
                return
            }
            // Transient failures leave the row's status unchanged; only touch is called.
            touch(
                if (response.status == 401) "Нужно восстановить вход"
                else "Сервер временно недоступен. Изменения сохранены на телефоне"
            )
            return
        }
        // A success body must echo this row's operation_id, otherwise nothing is stored.
        if (SyncCodec.text(body, "operation_id") != row.operationId) {
            throw ValidationException("Сервер подтвердил другую операцию")
        }
        dao.putOperation(row.copy(status = "applied", responseJson = body.toString(), error = null))
        body.optJSONObject("entity")?.let {
            putRemote(RemoteEntity(row.kind, it.toString()), false)
        }
        if (row.requestPath != null && row.requestPath.startsWith("/v1/edit-conflicts/")) {
            val resolution = JSONObject(row.intentJson)
            val original = SyncCodec.text(resolution, "_local_original_operation")
            // Path looks like /v1/edit-conflicts/{id}/...
            val id = row.requestPath.split('/')[3]
            // A conflict matches by the server id from the path or by the original local operation
            // named in the resolution.
            val matching = dao.conflicts(owner).filter { it.serverId == id || it.operationId == original }
            for (conflict in matching) {
                dao.putConflict(conflict.copy(revision = conflict.revision + 1L, status = "resolved"))
                dao.operation(owner, conflict.operationId)?.let {
                    dao.putOperation(it.copy(status = "resolved", responseJson = body.toString(), error = null))
                }
            }
        }
        touch()
        rebuild()
    }
}
