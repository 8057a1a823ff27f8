package ru.talsanor.cases.data

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

class LocalSyncStore(context: Context, private val owner: String) {
    private val db = LocalDatabase.get(context)
    private val dao = db.sync()
    /**
     * Operations in these statuses no longer block later ones.
     */
    private val terminal = setOf(SyncStatus.RECEIVED, SyncStatus.CONFLICT, SyncStatus.PROJECTION_FAILED, SyncStatus.REJECTED_FINAL)

    private suspend fun enqueueValues(
        kind: String,
        id: String,
        parent: String?,
        before: JSONObject?,
        after: JSONObject,
        delete: Boolean,
        operationId: String,
        force: Set<String> = emptySet(),
        initialAssignment: JSONObject? = null,
    ) {
        val shadow = dao.shadow(owner, kind, id)
        val changed = if (delete) JSONObject() else SyncCodec.changed(before, after)
        for (field in force) changed.put(field, after.get(field))
        if (initialAssignment != null) changed.put("_initial_proceeding_assignment", initialAssignment)
        // An update with nothing changed is dropped, but a delete is always queued.
        if (!delete && changed.length() == 0) return
        // Read the outbox before inserting, so the new operation does not depend on itself.
        val pending = dao.outbox(owner)
        val relatedEntityIds = buildSet {
            if (parent != null) add(parent)
            if (kind == "case_link") {
                val relation = if (delete) before else after
                relation?.let {
                    SyncCodec.text(it, "case_a_id")?.let(::add)
                    SyncCodec.text(it, "case_b_id")?.let(::add)
                }
            }
            if (kind == "field_value") {
                // The value is tied to its definition and target; getString throws if either is
                // missing.
                add(after.getString("definition_id"))
                add(after.getString("target_id"))
            }
        }
        // Depend only on the newest unfinished operation per kind and entity, for this entity or
        // any related one; operations in a terminal status no longer block.
        val dependencies = pending
            .filter { (it.kind == kind && it.entityId == id) || it.entityId in relatedEntityIds }
            .groupBy { it.kind to it.entityId }
            .values.mapNotNull { group -> group.lastOrNull { it.status !in terminal } }
            .map { it.operationId }.distinct()
        // A profile is always patched, even with no previous state.
        val action = if (delete) "delete" else if (before == null && kind != "profile") "create" else "patch"
        dao.insertOperation(SyncOutboxEntity(
            owner = owner, operationId = operationId, kind = kind, entityId = id, parentId = parent,
            action = action, changedJson = changed.toString(), originalJson = before?.toString(),
            baseRevision = shadow?.revision ?: 0L, fieldRevisionsJson = shadow?.let { org.json.JSONObject(it.json).optJSONObject("field_revisions")?.toString() } ?: "{}",
            dependsOnJson = JSONArray(dependencies).toString())
        )
        touch()
    }

}
