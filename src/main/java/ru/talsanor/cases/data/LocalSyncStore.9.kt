package ru.talsanor.cases.data

import org.json.JSONObject
import ru.talsanor.cases.domain.requireUuid

class LocalSyncStore(
    private val dao: LocalDao,
    private val owner: String,
) {
    // A queued case source decision is only valid if its frozen payload has exactly the expected
    // fields, matches the row and agrees with the recorded intent.
    private fun isCaseSourceDecision(row: SyncOutboxEntity): Boolean = row.ownerId == owner &&
        row.kind == "case" && row.action == "action" && row.parentId == null && row.baseRevision >= 1L &&
        row.requestPath == "/v1/cases/${row.entityId}/source-details/decisions" &&
        runCatching {
            // Any throw in this block, such as a missing frozen payload, unparsable JSON or a
            // failed check, makes the row invalid instead of propagating.
            requireUuid(row.entityId)
            requireUuid(row.operationId)
            // opt gives null for an absent base_revision, and only Int or Long pass below, so a
            // quoted or fractional revision is rejected rather than coerced.
            val baseRevision = JSONObject(requireNotNull(row.frozenJson)).opt("base_revision")
            val payload = JSONObject(requireNotNull(row.frozenJson))
            // Exact key-set equality rejects both missing and extra fields.
            payload.keys().asSequence().toSet() == setOf(
                "operation_id",
                "proposal_id",
                "base_revision",
                "action",
            ) && SyncCodec.text(payload, "operation_id") == row.operationId &&
                requireUuid(payload.getString("proposal_id")).let { true } &&
                (baseRevision is Int || baseRevision is Long) && (baseRevision as Number).toLong() == row.baseRevision &&
                SyncCodec.text(payload, "action") in setOf("accept", "keep") &&
                SyncCodec.same(payload, JSONObject(row.intentJson))
        }.getOrDefault(false)

    // Cancels the rejected decision and resolves its pending conflict, if one matches.
    private suspend fun cancelRejectedCaseSourceDecision(
        row: SyncOutboxEntity,
        code: String,
        resultJson: String?,
    ) {
        dao.putOperation(
            row.copy(
                status = "cancelled",
                resultJson = resultJson,
                lastCode = code,
            ),
        )
        // A conflict that is already resolved, or has a different code or entity, stays untouched;
        // a match is resolved with its revision bumped, e.g. 3 to 4.
        dao.conflict(owner, row.operationId)?.takeIf { conflict ->
            conflict.serverId == null && conflict.kind == "case" &&
                conflict.entityId == row.entityId && conflict.caseId == row.entityId &&
                conflict.code == code && conflict.status == "pending"
        }?.let { conflict -> dao.putConflict(conflict.copy(revision = conflict.revision + 1L, status = "resolved")) }
    }

}
