package ru.talsanor.cases.data

import org.json.JSONObject
import ru.talsanor.cases.domain.requireUuid

class LocalSyncStore(
    private val dao: LocalDao,
    private val owner: String,
) {
    // Imports a sync conflict report: it checks an incoming conflict against the stored one, saves a new
    // conflict entry when needed, and marks the related outbox operation as resolved.
    private suspend fun importConflict(j: JSONObject) {
        val attempted = j.getJSONObject("attempted")
        val operationId = requireUuid(attempted.getString("operation_id"))
        val existing = dao.conflict(owner, operationId)
        val current = j.getJSONObject("current")
        val status = j.optString("status", "pending")
        // Status is compared only as resolved or not, so a local "resolving" against a server
        // "pending" counts as unchanged, and skipping the write keeps the local revision.
        val unchanged =
            existing != null &&
                existing.serverId == j.getString("id") &&
                existing.serverRevision == j.optLong("revision", 1) &&
                SyncCodec.same(JSONObject(existing.currentJson), current) &&
                SyncCodec.same(JSONObject(existing.attemptedJson), attempted) &&
                status == "resolved" == (existing.status == "resolved")
        if (unchanged) return
        // The local revision counts stored changes: 1 for a new conflict, then the existing value
        // plus one.
        dao.putConflict(
            SyncConflictEntity(
                owner = owner,
                operationId = operationId,
                serverId = j.getString("id"),
                entityKind = j.getString("entity_kind"),
                entityId = j.getString("entity_id"),
                caseId = if (j.getString("entity_kind") == "case") j.getString("entity_id") else SyncCodec.text(current, "case_id"),
                kind = "edit_conflict",
                message = "Одно поле изменено на разных устройствах",
                attemptedJson = attempted.toString(),
                currentJson = current.toString(),
                revision = (existing?.revision ?: 0L) + 1L,
                serverRevision = j.optLong("revision", 1L),
                status =
                    when {
                        status == "resolved" -> "resolved"
                        existing == null -> "pending"
                        // A local "resolving" status survives a repeated pending report; only a
                        // server "resolved" overrides it.
                        existing.status == "resolving" -> existing.status
                        else -> "pending"
                    },
            ),
        )
        if (status == "resolved") {
            val operation = dao.operation(owner, operationId) ?: return
            // The outbox payload becomes the server's current state under "entity"; with no stored
            // operation nothing is marked.
            dao.putOperation(operation.copy(status = "resolved", payloadJson = JSONObject().put("entity", current).toString()))
        }
    }
}
