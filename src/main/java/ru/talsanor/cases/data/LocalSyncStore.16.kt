package ru.talsanor.cases.data

import org.json.JSONObject
import ru.talsanor.cases.domain.CaseLinkRules
import ru.talsanor.cases.domain.EnforcementRules
import ru.talsanor.cases.domain.FieldType
import ru.talsanor.cases.domain.ProceedingAssignment
import ru.talsanor.cases.domain.ProceedingOrigin
import ru.talsanor.cases.domain.ReminderRuleRules
import ru.talsanor.cases.domain.initialProceedingType

class LocalSyncStore(
    private val dao: LocalDao,
    private val owner: String,
    private val terminal: Set<String>,
) {
    // Replays the open outbox over the remote shadows and brings the local records in line with the result.
    private suspend fun rebuild(onlyMissing: Boolean) {
        // Only open outbox entries that have not yet become a request are replayed; entries in a
        // terminal status or already sent are left out.
        val queue = dao.outbox(owner).filter { it.status !in terminal && it.requestPath == null }
        val shadows = dao.shadows(owner).filter { it.kind in SyncCodec.supported }
        // Sorting by kind priority matters because later checks read parent rows from the store,
        // so a parent written earlier in this pass is already visible to its children.
        val keys = (shadows.map { it.kind to it.id } + queue.map { it.kind to it.entityId })
            .distinct()
            .sortedBy { priority(it.first) }

        for ((kind, id) in keys) {
            // In this mode only absent records of these kinds are restored.
            if (onlyMissing &&
                (kind !in setOf("enforcement", "enforcement_payment", "reminder_rule", "case_link") ||
                    dao.record(owner, id) != null)
            ) continue

            val shadow = shadows.firstOrNull { it.kind == kind && it.id == id }
            val pending = queue.filter { it.kind == kind && it.entityId == id }
            var projection = shadow?.let { JSONObject(it.json) }
            var deleted = shadow?.deleted == true
            // A deleted shadow ignores every pending change, and once a queued delete is seen,
            // later edits of that entity are not applied.
            if (!deleted) {
                for (op in pending) {
                    if (op.action == "delete") {
                        deleted = true
                    } else if (!deleted) {
                        projection = SyncCodec.apply(
                            projection ?: JSONObject().put("id", id).put("revision", 0),
                            JSONObject(op.intentJson),
                        )
                        // The queued parent id overrides whatever parent field the intent carried.
                        op.parentId?.let { parentId ->
                            projection?.put(if (kind == "enforcement_payment") "enforcement_id" else "case_id", parentId)
                        }
                    }
                }
            }
            // With no shadow and only delete entries there is nothing to project, so the key is
            // skipped.
            val j = projection ?: continue

            // Precedence for the proceeding type: an explicit type makes it manual, then a seeded
            // initial assignment, then derivation from the number for new cases or unassigned
            // cases whose number changed.
            if (kind == "case" && !deleted && pending.isNotEmpty()) {
                val seed = pending.firstNotNullOfOrNull {
                    JSONObject(it.intentJson).optJSONObject("_initial_proceeding_assignment")
                }
                val typeChosen = pending.any { JSONObject(it.intentJson).has("proceeding_type") }
                when {
                    typeChosen -> j.put(
                        "proceeding_assignment",
                        RecordCodec.assignment(ProceedingAssignment(ProceedingOrigin.MANUAL)),
                    )
                    seed != null -> {
                        // The seed's "value" becomes proceeding_type and is stripped from the
                        // stored assignment.
                        j.put("proceeding_assignment", JSONObject(seed.toString()).apply { remove("value") })
                        j.put("proceeding_type", seed.getString("value"))
                    }
                    shadow == null || (
                        j.optJSONObject("proceeding_assignment")?.let { SyncCodec.text(it, "origin") } == "unassigned" &&
                            pending.any { JSONObject(it.intentJson).has("number") }
                        ) -> {
                        // Derive the proceeding type from the case number unless a number rule already set it.
                        val prior = dao.record(owner, id)
                            ?.let { RecordCodec.case_(it) }
                            ?.takeIf { it.proceedingAssignment.origin == ProceedingOrigin.NUMBER_RULE }
                        // An earlier number-rule result is kept rather than recomputed.
                        val type = prior?.proceedingType ?: initialProceedingType(j.optString("number"))
                        j.put("proceeding_type", type?.key ?: "unspecified")
                        j.put(
                            "proceeding_assignment",
                            RecordCodec.assignment(
                                prior?.proceedingAssignment
                                    ?: if (type == null) ProceedingAssignment(ProceedingOrigin.UNASSIGNED)
                                    else ProceedingAssignment(
                                        ProceedingOrigin.NUMBER_RULE,
                                        j.optString("number"),
                                        "jur-026-number-rules-2026-10-29.1",
                                    ),
                            ),
                        )
                    }
                }
            }

            if (kind == "field_value") {
                // A field value is applied only when its definition and target records both exist
                // locally.
                val definitionId = SyncCodec.text(j, "definition_id") ?: continue
                val targetId = SyncCodec.text(j, "target_id") ?: continue
                val definitionRow = dao.record(owner, definitionId) ?: continue
                if (dao.record(owner, targetId) == null) continue
                val old = dao.values(owner).firstOrNull { it.id == id }
                var definition = RecordCodec.definition(definitionRow)
                // Text longer than the plain text limit turns the definition into a long text field.
                if (definition.type == FieldType.TEXT && !j.isNull("value") && j.getString("value").length > 1000) {
                    definition = definition.copy(type = FieldType.LONG_TEXT)
                    dao.putRecord(
                        definitionRow.copy(
                            revision = definitionRow.revision + 1L,
                            payload = RecordCodec.payload(definition),
                        ),
                    )
                }
                if (deleted) {
                    if (old != null && !old.deleted) {
                        dao.putValue(old.copy(revision = old.revision + 1L, deleted = true))
                        bumpTarget(old.targetId)
                    }
                } else {
                    val value = SyncCodec.fieldFromWire(owner, j, definition, old?.revision ?: 1L)
                    if (old == null) {
                        dao.putValue(value)
                        bumpTarget(value.targetId)
                    } else if (old != value.copy(revision = old.revision)) {
                        dao.putValue(value.copy(revision = old.revision + 1L))
                        bumpTarget(value.targetId)
                        // A value moved to another target changes both the new and the old target.
                        if (old.targetId != value.targetId) {
                            bumpTarget(old.targetId)
                        }
                    }
                }
                continue
            }

            val old = dao.record(owner, id)
            if (deleted) {
                // Deletion is written once as a tombstone with a new revision; an already deleted
                // row is left as is.
                if (old != null && !old.deleted) {
                    dao.putRecord(old.copy(revision = old.revision + 1L, deleted = true))
                }
                continue
            }

            val parent = parent(kind, j)
            // These kinds are dropped when they have no parent.
            if (kind in setOf("hearing", "case_event", "enforcement", "enforcement_payment") && parent == null) continue
            val parentRow = if (parent != null) dao.record(owner, parent) else null
            if (parent != null && (parentRow == null || parentRow.deleted)) continue

            if (kind == "enforcement_payment") {
                if (parentRow == null || parentRow.kind != "enforcement") continue
                // A payment takes its case id from its enforcement's parent; a conflicting case_id
                // drops the record.
                val caseId = parentRow.parentId ?: continue
                if (SyncCodec.text(j, "case_id") != null && SyncCodec.text(j, "case_id") != caseId) continue
                j.put("case_id", caseId)
            } else if (kind == "enforcement" && parentRow?.kind != "case") {
                continue
            }

            if (kind == "reminder_rule") {
                val scope = SyncCodec.text(j, "scope") ?: continue
                // && binds tighter than ||, so this reads as (owner scope with a parent) or (case
                // scope without a case parent).
                if (scope == "owner" && parent != null || scope == "case" && parentRow?.kind != "case") continue
                if (scope == "hearing" && parentRow?.kind != "hearing") continue
            }

            if (kind == "case_link") {
                val ownerId = SyncCodec.text(j, "owner_id")
                if (ownerId != null && ownerId != owner) continue
                val a = SyncCodec.text(j, "case_a_id") ?: continue
                val b = SyncCodec.text(j, "case_b_id") ?: continue
                // Links are stored with the smaller case id first, and both cases must exist.
                if (a >= b) continue
                if (!listOf(a, b).all { caseId ->
                        val row = dao.record(owner, caseId)
                        row != null && row.kind == "case" && !row.deleted
                    }
                ) continue
            }

            val payload = if (kind in setOf("enforcement", "enforcement_payment", "reminder_rule", "case_link")) {
                // Records that break the domain rules are skipped.
                runCatching {
                    val payload = SyncCodec.fromWire(kind, j, old)
                    val candidate = RecordEntity(owner, id, kind, parent, old?.revision ?: 1L, false, payload)
                    when (kind) {
                        "enforcement_payment" -> EnforcementRules.payment(RecordCodec.enforcementPayment(candidate))
                        "enforcement" -> EnforcementRules.enforcement(RecordCodec.enforcement(candidate), false)
                        "case_link" -> CaseLinkRules.normalize(RecordCodec.caseLink(candidate))
                        else -> ReminderRuleRules.normalize(RecordCodec.reminderRule(candidate))
                    }
                    payload
                }.getOrNull() ?: continue
            } else {
                SyncCodec.fromWire(kind, j, old)
            }

            if (old == null) {
                dao.putRecord(RecordEntity(owner, id, kind, parent, 1L, false, payload))
            } else if (old.payload != payload || old.deleted || old.parentId != parent) {
                dao.putRecord(
                    old.copy(parentId = parent, revision = old.revision + 1L, deleted = false, payload = payload),
                )
            }
        }
    }
}
