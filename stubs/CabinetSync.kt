// Stand-in for the cabinet server (not part of the app): one user's data and the sync API
// (bootstrap, change feed, operations, history, edit conflicts, hearing locks, case details).
package ru.talsanor.stubs

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

/** Kinds the app syncs as entities. */
val SYNC_KINDS = setOf(
    "case", "case_link", "hearing", "case_event", "enforcement", "enforcement_payment",
    "reminder_rule", "field_definition", "field_value", "profile",
)

/** Keys the server owns; operations may not set them. */
private val RESERVED = setOf("id", "owner_id", "revision", "field_revisions", "deleted")

/** Keys by which one entity hangs on another; deleting the other deletes it too. */
private val LINKS = listOf("case_id", "enforcement_id", "target_id", "definition_id", "case_a_id", "case_b_id")

/** Everything one user has. The generation is new for every start, as after a server restore. */
class Account(val id: String, val email: String, val password: String, val previews: Previews) {
    val generation: String = uuid()
    /** id -> (kind, current entity or tombstone). */
    val entities = LinkedHashMap<String, Pair<String, JsonObject>>()
    /** Change feed envelopes; the envelope with seq n is at index n - 1. */
    private val feed = ArrayList<JsonObject>()
    private val history = ArrayList<JsonObject>()
    /** operation_id -> stored results item of /v1/sync/operations. */
    private val operationResults = HashMap<String, JsonObject>()
    /** operation_id -> stored answer of a direct action or court call. */
    val actions = HashMap<String, Reply>()
    private val snapshots = LinkedHashMap<String, Pair<List<JsonObject>, String>>()
    val editConflicts = LinkedHashMap<String, JsonObject>()
    val proposals = LinkedHashMap<String, JsonObject>()
    val sourceConflicts = LinkedHashMap<String, JsonObject>()
    /** case id -> source_check. */
    val sourceChecks = HashMap<String, JsonObject>()
    /** hearing or case id -> source values the owner chose to keep out. */
    val kept = HashMap<String, JsonElement>()
    /** "caseId:sourceKey" of card hearings the owner chose to ignore. */
    val ignored = HashSet<String>()
    val jobs = HashMap<String, JsonObject>()

    init {
        val profile = obj(
            "id" to id, "owner_id" to id, "revision" to 1, "deleted" to false,
            "default_timezone" to null, "source_update_mode" to "auto",
            "field_revisions" to mapOf("default_timezone" to 1, "source_update_mode" to 1),
        )
        record("profile", profile, null, null)
    }

    fun profile(): JsonObject = entities.getValue(id).second

    fun checkGeneration(header: String?, required: Boolean = false) {
        if ((required || header != null) && header != generation) fail(410, "generation_changed")
    }

    // ---- storing changes ----

    private fun cursor(seq: Int = feed.size) = "$generation:$seq"

    private fun caseOf(kind: String, entity: JsonObject): String? =
        if (kind == "case") entity.id else entity.str("case_id")

    /** Stores an entity version, appends it to the change feed and writes a history item. */
    fun record(kind: String, entity: JsonObject, before: JsonObject?, operationId: String?, source: JsonObject? = null) {
        entities[entity.id] = kind to entity
        feed += obj("seq" to feed.size + 1, "entity_kind" to kind, "entity_id" to entity.id, "entity" to entity)
        history += obj(
            "id" to uuid(), "entity_kind" to kind, "entity_id" to entity.id, "case_id" to caseOf(kind, entity),
            "operation_id" to operationId, "at" to nowSeconds(), "before" to before,
            "after" to if (source == null) entity else entity.with("source_update" to source),
        )
        // A pending edit conflict always shows the entity as it now stands.
        editConflicts.values.filter { it.str("entity_id") == entity.id && it.str("status") == "pending" }.forEach {
            editConflicts[it.id] = it.with("current" to entity, "revision" to it.revision + 1)
        }
        if (kind == "hearing") followHearing(entity)
    }

    /** Source proposals and match candidates follow the hearing's revision; a deleted hearing drops out. */
    private fun followHearing(hearing: JsonObject) {
        val gone = hearing.bool("deleted")
        proposals.values.filter { it.str("hearing_id") == hearing.id }.forEach { proposal ->
            val left = proposal.objOf("proposed").orEmpty().filter { (path, value) -> hearing[path] != value }
            if (gone || left.isEmpty()) proposals.remove(proposal.id)
            else proposals[proposal.id] = proposal.with(
                "proposed" to JsonObject(left), "base_revision" to hearing.revision, "version" to (proposal.long("version") ?: 0L) + 1,
            )
        }
        sourceConflicts.values.filter { conflict -> conflict.objects("candidates").any { it.str("hearing_id") == hearing.id } }.forEach { conflict ->
            val candidates = conflict.objects("candidates").filter { !gone || it.str("hearing_id") != hearing.id }
                .map { if (it.str("hearing_id") == hearing.id) it.with("revision" to hearing.revision) else it }
            sourceConflicts[conflict.id] = conflict.with("candidates" to candidates, "revision" to conflict.revision + 1)
        }
    }

    /** A feed entry keyed by case: source_check, source_review or source_link_reset. */
    fun notice(kind: String, caseId: String, entity: JsonObject) {
        feed += obj("seq" to feed.size + 1, "entity_kind" to kind, "entity_id" to caseId, "entity" to entity.with("case_id" to caseId))
    }

    fun live(id: String?, kind: String): JsonObject? =
        entities[id]?.takeIf { it.first == kind && !it.second.bool("deleted") }?.second

    fun liveOf(kind: String): List<JsonObject> =
        entities.values.filter { it.first == kind && !it.second.bool("deleted") }.map { it.second }

    /** A live entity of the kind, else 404 for an unknown one and 409 for a deleted one. */
    fun need(id: String, kind: String): JsonObject {
        val found = entities[id]?.takeIf { it.first == kind } ?: fail(404, "not_found")
        if (found.second.bool("deleted")) fail(409, "entity_deleted", "current" to found.second)
        return found.second
    }

    /** Creates an entity at revision 1 with every given field at field revision 1. */
    fun create(kind: String, entityId: String, values: Map<String, JsonElement>, operationId: String?, source: JsonObject? = null): JsonObject {
        val entity = obj("id" to entityId, "owner_id" to id, "revision" to 1, "deleted" to false)
            .with(values).with("field_revisions" to values.keys.associateWith { 1 })
        record(kind, entity, null, operationId, source)
        return entity
    }

    /** Applies field changes: bumps the revision and the field revisions of the changed fields. */
    fun change(kind: String, current: JsonObject, changes: Map<String, JsonElement>, operationId: String?, source: JsonObject? = null): JsonObject {
        val revision = current.revision + 1
        var values = changes
        if (kind == "case" && "proceeding_type" in changes) {
            values = values + ("proceeding_assignment" to obj("origin" to "manual", "number" to null, "rule_version" to null))
        }
        val revisions = current.objOf("field_revisions").orEmpty() + values.keys.associateWith { JsonPrimitive(revision) }
        val next = current.with(values).with("revision" to revision, "field_revisions" to JsonObject(revisions))
        record(kind, next, current, operationId, source)
        if (kind == "case" && "source_url" in changes && changes["source_url"] != current["source_url"]) resetSource(current.id, next)
        return next
    }

    /** A new source link drops what was learned from the old one. */
    private fun resetSource(caseId: String, case: JsonObject) {
        sourceChecks.remove(caseId)
        kept.remove(caseId)
        proposals.values.removeIf { it.str("case_id") == caseId }
        sourceConflicts.values.removeIf { it.str("case_id") == caseId }
        ignored.removeIf { it.startsWith("$caseId:") }
        notice("source_link_reset", caseId, obj("source_url" to case["source_url"], "at" to nowSeconds()))
    }

    /** Turns an entity into a tombstone, and with it everything that hangs on it. */
    fun remove(kind: String, current: JsonObject, operationId: String?): JsonObject {
        val tombstone = current.with("deleted" to true, "revision" to current.revision + 1)
        record(kind, tombstone, current, operationId)
        entities.values.filter { (_, e) -> !e.bool("deleted") && LINKS.any { e.str(it) == current.id } }.toList()
            .forEach { (childKind, child) ->
                val now = entities.getValue(child.id).second
                if (!now.bool("deleted")) remove(childKind, now, operationId)
            }
        return tombstone
    }

    // ---- pull ----

    fun bootstrap(limit: Int, pageToken: String?): JsonObject {
        val (snapshotId, offset) = if (pageToken == null) {
            val items = entities.map { (entityId, pair) -> obj("entity_kind" to pair.first, "entity_id" to entityId, "entity" to pair.second) }
            val created = uuid()
            snapshots[created] = items to cursor()
            if (snapshots.size > 20) snapshots.remove(snapshots.keys.first())
            created to 0
        } else {
            val parts = pageToken.split(':')
            (parts[0] to (parts.getOrNull(1)?.toIntOrNull() ?: -1)).also {
                if (it.first !in snapshots || it.second < 0) fail(410, "snapshot_expired")
            }
        }
        val (items, snapshotCursor) = snapshots.getValue(snapshotId)
        val end = minOf(items.size, offset + limit)
        return obj(
            "snapshot_id" to snapshotId, "generation" to generation, "change_cursor" to snapshotCursor,
            "items" to items.subList(offset, end), "next_page_token" to if (end < items.size) "$snapshotId:$end" else null,
        )
    }

    fun changes(limit: Int, cursor: String?): JsonObject {
        val seq = cursor?.takeIf { it.substringBeforeLast(':') == generation }
            ?.substringAfterLast(':')?.toIntOrNull()?.takeIf { it in 0..feed.size }
            ?: fail(410, "cursor_expired")
        val end = minOf(feed.size, seq + limit)
        return obj("next_cursor" to cursor(end), "has_more" to (end < feed.size), "items" to feed.subList(seq, end))
    }

    fun history(): JsonObject = obj("items" to history.takeLast(1000))

    fun caseDetails(caseId: String): JsonObject {
        val case = entities[caseId]?.takeIf { it.first == "case" }?.second ?: fail(404, "not_found")
        return case.with("source_check" to sourceChecks[caseId])
    }

    // ---- push ----

    fun operations(body: JsonObject, header: String?): JsonObject {
        checkGeneration(header, required = true)
        if (body.str("generation") != generation) fail(410, "generation_changed")
        val operations = body.objects("operations").ifEmpty { fail(400, "invalid_request") }
        return obj("results" to operations.map { operation(it) })
    }

    /** One operation; a repeated operation_id gets the stored result again. */
    private fun operation(operation: JsonObject): JsonObject {
        val command = operation.objOf("command") ?: fail(400, "invalid_request")
        val operationId = command.str("operation_id")?.takeIf(::isUuid4) ?: fail(400, "invalid_operation_id")
        operationResults[operationId]?.let { return it }
        val (status, result) = try {
            200 to perform(operation, command, operationId)
        } catch (error: ApiError) {
            error.status to error.detail()
        }
        val item = obj("operation_id" to operationId, "status" to status, "result" to result)
        // A missing dependency may still arrive, so that answer is not kept.
        if (status != 424) operationResults[operationId] = item
        return item
    }

    private fun perform(operation: JsonObject, command: JsonObject, operationId: String): JsonObject {
        val kind = operation.str("kind")?.takeIf { it in SYNC_KINDS } ?: fail(422, "unsupported_kind")
        operation.list("depends_on").forEach { dependency ->
            val done = operationResults[(dependency as? JsonPrimitive)?.contentOrNull]?.long("status")
            if (done == null || done !in 200..299) fail(424, "dependency_failed", "message" to "Связанная операция ещё не выполнена")
        }
        val entityId = command.str("entity_id")?.takeIf(::isUuid4) ?: fail(422, "invalid_entity_id")
        val baseRevision = command.long("base_revision") ?: 0L
        val entity = when (operation.str("action")) {
            "create" -> createEntity(kind, entityId, operation, command, operationId)
            "patch" -> {
                val current = need(entityId, kind)
                val patch = command.objects("patch").associate { (it.str("path") ?: "") to (it["value"] ?: JsonNull) }
                if (patch.isEmpty() || patch.keys.any { it.isBlank() || it in RESERVED }) fail(422, "invalid_path")
                val bases = command.objOf("base_field_revisions").orEmpty()
                val revisions = current.objOf("field_revisions").orEmpty()
                // A field moved past what the client saw (0 = unknown: the entity base revision counts).
                val moved = patch.keys.filter { path ->
                    val base = (bases[path] as? JsonPrimitive)?.contentOrNull?.toLongOrNull()?.takeIf { it > 0 } ?: baseRevision
                    current[path] != patch[path] && ((revisions[path] as? JsonPrimitive)?.contentOrNull?.toLongOrNull() ?: 0L) > base
                }
                if (moved.isNotEmpty()) editConflict(kind, current, command.with("operation_id" to operationId), moved)
                change(kind, current, patch, operationId)
            }
            "delete" -> {
                val current = entities[entityId]?.takeIf { it.first == kind }?.second ?: fail(404, "not_found")
                if (current.bool("deleted")) current
                else {
                    if (baseRevision < current.revision) {
                        editConflict(kind, current, obj("operation_id" to operationId, "base_revision" to baseRevision, "values" to obj(), "delete" to true), emptyList())
                    }
                    remove(kind, current, operationId)
                }
            }
            else -> fail(422, "invalid_action")
        }
        return obj("operation_id" to operationId, "entity" to entity)
    }

    private fun createEntity(kind: String, entityId: String, operation: JsonObject, command: JsonObject, operationId: String): JsonObject {
        entities[entityId]?.let { (k, e) ->
            if (k == kind && e.bool("deleted")) fail(409, "entity_deleted", "current" to e)
            fail(409, "entity_exists")
        }
        var values: Map<String, JsonElement> = command.objOf("values")?.filterKeys { it !in RESERVED } ?: fail(422, "invalid_values")
        operation.str("parent_id")?.let { parentId ->
            if (kind == "enforcement_payment") {
                val parent = live(parentId, "enforcement") ?: fail(409, "parent_deleted")
                values = values + ("enforcement_id" to JsonPrimitive(parentId)) + ("case_id" to (parent["case_id"] ?: JsonNull))
            } else {
                live(parentId, "case") ?: fail(409, "parent_deleted")
                values = values + ("case_id" to JsonPrimitive(parentId))
            }
        }
        if (kind == "case") {
            val initial = command.objOf("initial_proceeding_assignment")
            values = values + when {
                initial != null -> mapOf("proceeding_type" to (initial["value"] ?: JsonNull), "proceeding_assignment" to JsonObject(initial - "value"))
                "proceeding_type" in values -> mapOf("proceeding_assignment" to obj("origin" to "manual", "number" to null, "rule_version" to null))
                else -> mapOf("proceeding_type" to JsonPrimitive("unspecified"), "proceeding_assignment" to obj("origin" to "unassigned", "number" to null, "rule_version" to null))
            }
        }
        return create(kind, entityId, values, operationId)
    }

    /** Stores an edit conflict and answers 409 edit_conflict with the current entity. */
    private fun editConflict(kind: String, current: JsonObject, attempted: JsonObject, paths: List<String>): Nothing {
        val conflict = obj(
            "id" to uuid(), "revision" to 1, "status" to "pending", "entity_kind" to kind, "entity_id" to current.id,
            "case_id" to caseOf(kind, current), "attempted" to attempted, "current" to current, "paths" to paths,
            "created_at" to nowSeconds(),
        )
        editConflicts[conflict.id] = conflict
        fail(
            409, "edit_conflict", "message" to "Поле уже изменено на другом устройстве", "current" to current,
            "conflict_id" to conflict.id, "conflict_revision" to 1,
        )
    }

    // ---- direct actions ----

    fun editConflictList(): JsonObject = obj("items" to editConflicts.values.toList())

    fun resolveEditConflict(conflictId: String, body: JsonObject): JsonObject {
        val conflict = editConflicts[conflictId] ?: fail(404, "not_found")
        val (kind, current) = entities.getValue(conflict.str("entity_id")!!)
        if (conflict.str("status") != "pending" || body.long("conflict_revision") != conflict.revision ||
            body.long("base_revision") != current.revision
        ) {
            fail(409, "stale_conflict", "current" to current, "conflict_id" to conflictId, "conflict_revision" to conflict.revision)
        }
        val operationId = body.str("operation_id")
        val action = body.str("action")
        val entity = when (action) {
            "apply" -> {
                if (current.bool("deleted")) fail(409, "entity_deleted", "current" to current)
                val patch = body.objects("patch").associate { (it.str("path") ?: "") to (it["value"] ?: JsonNull) }
                if (patch.keys.any { it.isBlank() || it in RESERVED }) fail(422, "invalid_path")
                if (patch.isEmpty()) current else change(kind, current, patch, operationId)
            }
            "delete" -> if (current.bool("deleted")) current else remove(kind, current, operationId)
            "keep_server" -> current
            else -> fail(422, "invalid_action")
        }
        val resolved = editConflicts.getValue(conflictId)
        editConflicts[conflictId] = resolved.with("status" to "resolved", "revision" to resolved.revision + 1, "resolution" to action)
        return obj("operation_id" to operationId, "conflict_id" to conflictId, "entity" to entity)
    }

    fun setLocks(hearingId: String, body: JsonObject): JsonObject {
        val hearing = need(hearingId, "hearing")
        if (body.long("base_revision") != hearing.revision) fail(409, "revision_conflict", "current" to hearing)
        val paths = body.strings("paths")
        if (paths.isEmpty() || paths.any { it !in setOf("schedule", "status", "place", "result_text") }) fail(422, "invalid_path")
        val current = hearing.strings("source_locks").toSet()
        val locks = (if (body.bool("locked")) current + paths else current - paths.toSet()).sorted()
        val entity = change("hearing", hearing, mapOf("source_locks" to js(locks)), body.str("operation_id"))
        return obj("operation_id" to body.str("operation_id"), "entity" to entity)
    }
}
