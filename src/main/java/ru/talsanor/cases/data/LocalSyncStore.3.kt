package ru.talsanor.cases.data

import org.json.JSONObject
import ru.talsanor.cases.domain.ProceedingOrigin
import ru.talsanor.cases.domain.SyncConflictField
import ru.talsanor.cases.domain.SyncConflictView
import ru.talsanor.cases.domain.ValidationException
import ru.talsanor.cases.domain.validInitialProceedingAssignment

/**
 * All conflict lookups are scoped to the owner this store was built with.
 */
class LocalSyncStore(
    private val dao: LocalDao,
    private val owner: String,
) {

    // Order in which queued kinds are sent; lower values go first.
    private fun priority(kind: String): Int = when (kind) {
        "profile" -> 0
        "case" -> 1
        "case_link", "field_definition" -> 2
        "case_event", "enforcement", "hearing" -> 3
        "enforcement_payment" -> 4
        "field_value" -> 5
        "history" -> 6
        else -> 7
    }

    /**
     * Only conflicts still marked "pending" are shown; other statuses are left out.
     */
    suspend fun conflictViews(): List<SyncConflictView> =
        dao.conflicts(owner).filter { it.status == "pending" }.map { entity ->
            val attempted = JSONObject(entity.attemptedJson)
            val current = JSONObject(entity.currentJson)
            // Attempted values come either as a plain object or as a list of path/value patches.
            val values = attempted.optJSONObject("values")
                ?: attempted.optJSONArray("patch")?.let { patch ->
                    JSONObject().also { result ->
                        for (i in 0 until patch.length()) {
                            val change = patch.getJSONObject(i)
                            // If the same path appears twice, the later patch entry replaces the
                            // earlier one.
                            result.put(change.getString("path"), change.get("value"))
                        }
                    }
                }
                ?: JSONObject()
            if (attempted.optBoolean("delete")) {
                // A delete attempt shows up as its own pseudo-field, so it is listed even when no
                // values were sent.
                values.put("_deleted", "Удалить запись")
            }
            // The last argument is false when the current record is deleted or action-only.
            // Otherwise it needs a server id or a "generation_changed" code.
            SyncConflictView(
                entity.operationId,
                entity.serverId,
                entity.kind,
                entity.entityId,
                entity.caseId,
                entity.code,
                entity.message,
                values.keys().asSequence().map { key ->
                    SyncConflictField(
                        key,
                        SyncCodec.label(key),
                        SyncCodec.display(key, values.get(key)),
                        SyncCodec.display(key, current.opt(key)),
                    )
                }.toList(),
                entity.revision,
                current.optLong("revision"),
                !current.optBoolean("deleted") && !current.optBoolean("_action_only") &&
                    (entity.serverId != null || entity.code == "generation_changed"),
            )
        }

    suspend fun hasOpenConflict(kind: String, id: String): Boolean =
        dao.conflicts(owner).any {
            // "resolving" still counts as open, so an entity stays blocked while its conflict is
            // being settled.
            it.kind == kind && it.entityId == id &&
                it.status in setOf("pending", "resolving") &&
                it.code in setOf("edit_conflict", "generation_changed")
        }

    suspend fun enqueue(
        kind: String,
        id: String,
        parent: String,
        before: RecordEntity?,
        after: RecordEntity,
        operationId: String,
        forceProceedingType: Boolean = false,
    ) {
        // A deletion sends an empty object; the before values still go along as the base.
        val a = if (after.deleted) JSONObject() else SyncCodec.toWire(kind, after.payload)
        val b = before?.let { SyncCodec.toWire(kind, it.payload) }
        // A new case whose proceeding type was derived from its number carries the initial assignment along.
        val seed = if (kind == "case" && before == null && !after.deleted) {
            RecordCodec.case_(after)
                .takeIf { it.proceedingAssignment.origin == ProceedingOrigin.NUMBER_RULE }
                ?.let { record ->
                    if (!validInitialProceedingAssignment(record)) {
                        /**
                         * Throwing here means nothing is queued for this case.
                         */
                        throw ValidationException("Исходное автоопределение вида не подтверждено известной версией правил")
                    }
                    RecordCodec.assignment(record.proceedingAssignment)
                        .put("value", record.proceedingType.key)
                }
        } else {
            null
        }
        if (kind == "case" && !after.deleted && !forceProceedingType &&
            RecordCodec.case_(after).proceedingAssignment.origin in
            setOf(ProceedingOrigin.UNASSIGNED, ProceedingOrigin.NUMBER_RULE)
        ) {
            // An unassigned or number-rule proceeding type is not sent as a plain value. A
            // number-rule value travels only in the seed.
            a.remove("proceeding_type")
        }
        val force = if (forceProceedingType && !after.deleted) {
            setOf("proceeding_type")
        } else if (kind == "enforcement" && before != null &&
            JSONObject(before.payload).optBoolean("debtorDetailsConflict") &&
            !JSONObject(after.payload).optBoolean("debtorDetailsConflict") && !after.deleted
        ) {
            // Clearing the debtor-details conflict flag forces debtor_details out, even if its
            // value is unchanged.
            setOf("debtor_details")
        } else {
            emptySet()
        }
        enqueueValues(kind, id, parent, b, a, after.deleted, operationId, force, seed)
    }

    suspend fun enqueueField(
        before: FieldValueEntity?,
        after: FieldValueEntity,
        caseId: String,
        operationId: String,
    ) {
        enqueueValues(
            "field_value",
            after.id,
            caseId,
            before?.let { SyncCodec.fieldToWire(it) },
            SyncCodec.fieldToWire(after),
            after.deleted,
            operationId,
        )
    }
}
