package ru.talsanor.cases.data

import org.json.JSONObject
import ru.talsanor.cases.domain.EntitySyncState
import ru.talsanor.cases.domain.LocalSyncState

class LocalSyncStore(
private val dao: LocalDao,
private val owner: String,
private val terminal: Set<String>
){
    suspend fun entries(): List<EntitySyncState> {
        // Operations in a terminal status no longer affect any state.
        val queue = dao.outbox(owner).filter { it.status !in terminal }
        val resolving = dao.conflicts(owner).filter { it.status == "resolving" }.map { it.operationId }.toSet()

        // A conflict whose resolution is already in progress no longer marks the rows as conflicting.
        fun state(rows: List<SyncOutboxEntity>): LocalSyncState = when {
            // Precedence is CONFLICT, then ERROR, then PENDING.
            rows.any { it.status == "conflict" && it.operationId !in resolving } -> LocalSyncState.CONFLICT
            rows.any { it.status == "error" } -> LocalSyncState.ERROR
            else -> LocalSyncState.PENDING
        }

        val own = queue
            .groupBy { it.kind to it.entityId }
            .map { (key, rows) ->
                EntitySyncState(
                    kind = key.first,
                    entityId = key.second,
                    state = state(rows)
                )
            }

        // Every queued operation also counts towards the case it belongs to.
        val byCase = LinkedHashMap<String, MutableList<SyncOutboxEntity>>()
        for (entity in queue) {
            // Operations whose case cannot be resolved still get their own entry but raise no case
            // entry.
            val owningCase = caseId(entity.kind, entity.entityId, entity.parentId)
            if (owningCase != null) {
                byCase.getOrPut(owningCase) { mutableListOf() }.add(entity)
            }
        }
        // Case entries follow the order in which each case first appears in the queue.
        val cases = byCase.map { (key, rows) ->
            EntitySyncState(
                kind = "case",
                entityId = key,
                state = state(rows)
            )
        }

        // Case entries take precedence over an entity's own entry for the same case.
        return cases + own.filter { entity ->
            cases.none { it.kind == entity.kind && it.entityId == entity.entityId }
        }
    }

    /**
     * Returns the case an operation counts towards, or null. A payment's parent is an enforcement:
     * its case comes from the local record's parent, else from the cached enforcement's case_id. A
     * reminder rule may target the case itself. A link counts towards its first case only.
     */
    private suspend fun caseId(kind: String, id: String, parentId: String?): String? = when (kind) {
        "case" -> id
        "enforcement_payment" -> parentId?.let { dao.record(owner, it)?.parentId } ?: parentId?.let { enforcementId ->
            dao.shadow(owner, "enforcement", enforcementId)?.let { SyncCodec.text(JSONObject(it.json), "case_id") }
        }
        "reminder_rule" -> parentId?.let { dao.record(owner, it) }?.let { if (it.kind == "case") it.id else it.parentId }
        "case_link" -> linkCaseIds(id).firstOrNull()
        else -> parentId
    }

    /**
     * The local record wins over the cached copy. With neither, the result is empty.
     */
    private suspend fun linkCaseIds(id: String): List<String> {
        val record = dao.record(owner, id)
        if (record != null && record.kind == "case_link") {
            val link = RecordCodec.caseLink(record)
            return listOf(link.caseAId, link.caseBId)
        }
        val cached = dao.shadow(owner, "case_link", id)?.let { JSONObject(it.json) } ?: return emptyList()
        return listOfNotNull(SyncCodec.text(cached, "case_a_id"), SyncCodec.text(cached, "case_b_id"))
    }

    private fun parent(kind: String, data: JSONObject): String? = when (kind) {
        "case_event", "hearing", "enforcement" -> SyncCodec.text(data, "case_id")
        "enforcement_payment" -> SyncCodec.text(data, "enforcement_id")
        "reminder_rule" -> SyncCodec.text(data, "target_id")
        else -> null
    }
}
