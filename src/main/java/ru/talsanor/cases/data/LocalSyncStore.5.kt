package ru.talsanor.cases.data

import org.json.JSONObject
import ru.talsanor.cases.domain.ValidationException
import ru.talsanor.cases.domain.requireUuid

class LocalSyncStore(
    private val dao: LocalDao,
    private val owner: String,
    private val terminal: Set<String>
) {
    /**
     * Queues a sync action for the entity. An operation id that is already stored is reused only
     * for the same request; an equal pending action returns its operation id, and a pending
     * decision for the same version is rejected.
     */
    suspend fun queueAction(kind: String, id: String, path: String, bodyJson: String): String {
        requireUuid(id)
        val requested = JSONObject(bodyJson)
        val operationId = requireUuid(requested.getString("operation_id"))
        val actionPathPattern = Regex("/v1/(edit-conflicts/[0-9a-f-]{36}/resolve|hearings/[0-9a-f-]{36}/locks|source-(proposals|conflicts)/[0-9a-f-]{36}/decisions|cases/[0-9a-f-]{36}/source-details/decisions)")
        if (!actionPathPattern.matches(path)) throw ValidationException("Недопустимое действие синхронизации")
        val previous = dao.operation(owner, operationId)
        if (previous != null) {
            // A stored id is reused only when both the path and the body match.
            val same = previous.requestPath == path && SyncCodec.same(JSONObject(previous.intentJson), requested)
            if (!same) throw ValidationException("Идентификатор операции уже использован")
            return operationId
        }
        val meta = dao.syncMeta(owner)
        val generation = meta?.generation
        val outbox = dao.outbox(owner)
        // Only actions of the same kind, entity and path are compared. Cancelled entries never
        // count, and terminal entries count only if they were queued under the current sync
        // generation.
        val duplicateCandidates = outbox.filter {
            it.kind == kind && it.entityId == id && it.requestPath == path &&
            it.status != "cancelled" && (it.status !in terminal || it.expectedGeneration == generation)
        }
        // Request body without its operation id, used to compare the content of actions.
        fun queueActionContent(source: JSONObject): JSONObject =
            JSONObject(source.toString()).apply { remove("operation_id") }
        val requestedContent = queueActionContent(requested)
        // An action whose body matches apart from operation_id returns the earlier operation id,
        // so a retry with a fresh id is not queued twice.
        duplicateCandidates.firstOrNull { SyncCodec.same(queueActionContent(JSONObject(it.intentJson)), requestedContent) }
            ?.let { return it.operationId }
        val activePredecessors = duplicateCandidates.filter { it.status !in terminal }
        // A pending action for the same version blocks a new decision. Versions match by
        // proposal_id and base_revision, else by proposal_version, else by base_revision and
        // conflict_revision. optLong yields 0 for absent fields, so two requests lacking them are
        // treated as equal.
        val sameVersion = activePredecessors.any {
            val value = JSONObject(it.intentJson)
            if (requested.has("proposal_id"))
                value.optString("proposal_id") == requested.optString("proposal_id") &&
                value.optLong("base_revision") == requested.optLong("base_revision")
            else if (requested.has("proposal_version"))
                value.optLong("proposal_version") == requested.optLong("proposal_version")
            else
                value.optLong("base_revision") == requested.optLong("base_revision") &&
                value.optLong("conflict_revision") == requested.optLong("conflict_revision")
        }
        if (sameVersion) {
            throw ValidationException("Предыдущее решение этой версии ещё ожидает подтверждения")
        }
        val metaBeforeInsert = dao.syncMeta(owner)
        dao.insertOperation(
            SyncOutboxEntity(
                0L, owner, operationId, kind, id, null, "action", requested.toString(), null,
                requested.optLong("base_revision"), "{}", "[]", requested.toString(), path,
                expectedGeneration = metaBeforeInsert?.generation
            )
        )
        touch()
        return operationId
    }
}
