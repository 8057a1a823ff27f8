/*
 * Keeps one owner's local records in step with a server through three stores reached via the DAO:
 * an outbox of queued operations, shadow copies of the last server state, and conflict rows. Local
 * edits enter through enqueue, enqueueField and queueAction; next() picks the first sendable row,
 * freezes its request body and hands it out; acknowledge() or reject() then records the server's
 * answer. Server pages arrive through apply() and replaceCollection(), and each item passes
 * through putRemote(). Most mutating paths finish with rebuild(), which replays open outbox
 * intents over the shadows to rewrite local records, and touch(), which bumps the sync meta
 * revision. initialize() must run first, because touch() and apply() require the sync meta row to
 * exist.
 */
package ru.talsanor.cases.data

import org.json.JSONArray
import org.json.JSONObject
import ru.talsanor.cases.domain.CaseLinkRules
import ru.talsanor.cases.domain.EnforcementRules
import ru.talsanor.cases.domain.EntitySyncState
import ru.talsanor.cases.domain.FieldType
import ru.talsanor.cases.domain.HistoryChange
import ru.talsanor.cases.domain.HistoryEntry
import ru.talsanor.cases.domain.LocalSyncState
import ru.talsanor.cases.domain.NUMBER_RULES
import ru.talsanor.cases.domain.ProceedingAssignment
import ru.talsanor.cases.domain.ProceedingOrigin
import ru.talsanor.cases.domain.ReminderRuleRules
import ru.talsanor.cases.domain.RemoteEntity
import ru.talsanor.cases.domain.StaleRevisionException
import ru.talsanor.cases.domain.SyncAccount
import ru.talsanor.cases.domain.SyncConflictField
import ru.talsanor.cases.domain.SyncConflictView
import ru.talsanor.cases.domain.SyncOperation
import ru.talsanor.cases.domain.SyncOperationResult
import ru.talsanor.cases.domain.SyncSummary
import ru.talsanor.cases.domain.ValidationException
import ru.talsanor.cases.domain.initialProceedingType
import ru.talsanor.cases.domain.newId
import ru.talsanor.cases.domain.requireUuid
import ru.talsanor.cases.domain.validInitialProceedingAssignment

/**
 * All conflict lookups are scoped to the owner this store was built with.
 * Every record lookup here is scoped to this single owner.
 */
class LocalSyncStore(
    private val db: LocalDatabase,
    private val dao: LocalDao,
    private val account: SyncAccount,
    private val clock: () -> Long
) {
    /**
     * Every DAO call in this class passes this id, so rows of other owners in the same database
     * are never read or written here.
     */
    private val owner = account.ownerId
    /**
     * Operations in these statuses no longer block later ones. Any other status counts as pending.
     */
    private val terminal = setOf("applied", "resolved", "cancelled")
    /**
     * Server 409 codes for which a queued case source-details decision is cancelled instead of
     * being kept as a conflict the user must resolve. Used both by reject() for new answers and by
     * initialize() for rows already stored as conflicts.
     */
    private val rejectedCaseSourceCodes = setOf(
        "source_details_proposal_changed",
        "source_details_proposal_stale",
        "source_link_changed"
    )

    /**
     * Binds the local database to the account's origin on first use. If meta already exists for a
     * different origin it throws rather than mixing data from two servers. It then migrates stored
     * conflicts and runs rebuild(true), which only restores absent records of a few kinds.
     */
    suspend fun initialize() {
        val current = dao.syncMeta(owner)
        if (current != null && current.origin != account.origin) throw ValidationException("Локальная база относится к другому серверу")
        if (current == null) dao.putSyncMeta(SyncMetaEntity(owner, account.origin))
        // Cancel case-source decisions that the server already rejected with a matching code
        var migratedConflicts = false
        // A row is migrated only if its status is conflict, its stored error is one of the
        // rejected codes, its stored result parses and carries the same code, and it passes
        // isCaseSourceDecision. Rows with missing or unparseable results are skipped by the return
        // inside forEach.
        dao.outbox(owner).filter { it.status == "conflict" && it.error in rejectedCaseSourceCodes }.forEach { row ->
            val result = row.resultJson?.let { runCatching { JSONObject(it) }.getOrNull() } ?: return@forEach
            if (SyncCodec.text(result, "code") == row.error && isCaseSourceDecision(row)) {
                // Both requireNotNull calls cannot fail here: the filter put error into the code
                // set and the let above returned only when resultJson was present.
                cancelRejectedCaseSourceDecision(row, requireNotNull(row.error), requireNotNull(row.resultJson))
                migratedConflicts = true
            }
        }
        // The meta revision is bumped only when at least one row was actually changed.
        if (migratedConflicts) touch()
        rebuild(true)
    }

    /**
     * Every call raises the meta revision by one and overwrites the error with the argument, so a
     * call without a message clears any earlier error. lastSyncedAtMillis moves only on success.
     * Example: revision 7 and touch("x") gives revision 8 with error "x". Throws if meta was never
     * created.
     */
    private suspend fun touch(error: String? = null, success: Boolean = false) {
        val current = requireNotNull(dao.syncMeta(owner))
        dao.putSyncMeta(current.copy(lastSyncedAtMillis = if (success) clock() else current.lastSyncedAtMillis, error = error, revision = current.revision + 1))
    }

    /**
     * The pending count includes every non-terminal outbox row, so rows in conflict or error
     * status count too. Only conflicts in pending status are counted; resolving ones are not.
     * Works without meta, reporting not bootstrapped and null times.
     */
    suspend fun summary(): SyncSummary {
        val meta = dao.syncMeta(owner)
        val rows = dao.outbox(owner)
        return SyncSummary(true, meta?.bootstrapped == true, rows.count { it.status !in terminal }, dao.conflicts(owner).count { it.status == "pending" }, meta?.lastSyncedAtMillis, meta?.error)
    }

    /**
     * Builds one state per queued entity and one per owning case, from non-terminal outbox rows
     * only.
     */
    suspend fun entries(): List<EntitySyncState> {
        val queue = dao.outbox(owner).filter { it.status !in terminal }
        val resolving = dao.conflicts(owner).filter { it.status == "resolving" }.map { it.operationId }.toSet()

        // A conflict whose resolution is already in progress no longer marks the rows as conflicting.
        fun state(rows: List<SyncOutboxEntity>): LocalSyncState = when {
            // Conflict outranks error, which outranks pending. Example: rows with statuses pending
            // and error give ERROR; a conflict row whose operation is being resolved is ignored
            // here.
            rows.any { it.status == "conflict" && it.operationId !in resolving } -> LocalSyncState.CONFLICT
            rows.any { it.status == "error" } -> LocalSyncState.ERROR
            else -> LocalSyncState.PENDING
        }

        // Grouping key is the pair of kind and entity id, so equal ids of different kinds give
        // separate entries.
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
            // May read records and shadows for each queued row; rows whose case cannot be found
            // are left out of the case totals.
            val owningCase = caseId(entity.kind, entity.entityId, entity.parentId)
            if (owningCase != null) {
                byCase.getOrPut(owningCase) { mutableListOf() }.add(entity)
            }
        }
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
     * Finds the case an entity belongs to. A payment goes through its enforcement, first via the
     * local enforcement record and otherwise via the enforcement shadow's case_id. A reminder
     * rule's target is either the case itself or a record whose parent is the case. A link uses
     * its first case. Other kinds return parentId as is; null means no case was found.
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
     * Prefers the local link record and falls back to the shadow copy; returns case A then case B,
     * or an empty list when neither exists. Entries missing from the shadow are dropped.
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

    /**
     * Reads the parent id from wire JSON, using a field name that depends on the kind. Kinds not
     * listed, such as case, case_link or field_value, have no parent here and yield null.
     */
    private fun parent(kind: String, data: JSONObject): String? = when (kind) {
        "case_event", "hearing", "enforcement" -> SyncCodec.text(data, "case_id")
        "enforcement_payment" -> SyncCodec.text(data, "enforcement_id")
        "reminder_rule" -> SyncCodec.text(data, "target_id")
        else -> null
    }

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
     * Produces UI views only for conflicts in pending status; resolving and resolved ones are
     * hidden.
     */
    suspend fun conflictViews(): List<SyncConflictView> =
        dao.conflicts(owner).filter { it.status == "pending" }.map { entity ->
            val attempted = JSONObject(entity.attemptedJson)
            // The server state the attempt collided with; its values fill the second column of
            // each field and its revision and flags decide whether keeping local is offered.
            val current = JSONObject(entity.currentJson)
            // Attempted values come either as a plain object or as a list of path/value patches.
            val values = attempted.optJSONObject("values")
                ?: attempted.optJSONArray("patch")?.let { patch ->
                    JSONObject().also { result ->
                        for (i in 0 until patch.length()) {
                            // Each patch entry becomes a key named by its path. Example: a patch
                            // [{path:"title", value:"X"}] yields {"title":"X"}.
                            val change = patch.getJSONObject(i)
                            result.put(change.getString("path"), change.get("value"))
                        }
                    }
                }
                ?: JSONObject()
            // A delete carries no field values, so a synthetic _deleted entry is added for the
            // view to show the deletion as a row.
            if (attempted.optBoolean("delete")) {
                values.put("_deleted", "Удалить запись")
            }
            // The last argument is true only when the server record is not deleted, is not an
            // action-only placeholder, and the conflict either has a server id or is
            // generation_changed. These are the cases in which resolve() with keepLocal does not
            // throw.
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

    /**
     * Only edit and generation conflicts that are pending or being resolved count; rejection
     * conflicts such as entity_deleted do not.
     */
    suspend fun hasOpenConflict(kind: String, id: String): Boolean =
        dao.conflicts(owner).any {
            it.kind == kind && it.entityId == id &&
                it.status in setOf("pending", "resolving") &&
                it.code in setOf("edit_conflict", "generation_changed")
        }

    /**
     * Turns record payloads into wire JSON, works out the special proceeding-type handling for
     * cases, and passes the result to enqueueValues.
     */
    suspend fun enqueue(
        kind: String,
        id: String,
        parent: String?,
        before: RecordEntity?,
        after: RecordEntity,
        operationId: String,
        forceProceedingType: Boolean = false,
    ) {
        // A deleted record sends no values, so its wire form is an empty object.
        val afterWire = if (after.deleted) JSONObject() else SyncCodec.toWire(kind, after.payload)
        val beforeWire = before?.let { SyncCodec.toWire(kind, it.payload) }
        // A new case whose proceeding type was derived from its number carries the initial assignment along.
        val seed = if (kind == "case" && before == null && !after.deleted) {
            RecordCodec.case(after)
                .takeIf { it.proceedingAssignment.origin == ProceedingOrigin.NUMBER_RULE }
                ?.let { record ->
                    if (!validInitialProceedingAssignment(record)) {
                        /**
                         * Throws before anything is queued, so an unconfirmed automatic assignment
                         * never reaches the outbox.
                         */
                        throw ValidationException("Исходное автоопределение вида не подтверждено известной версией правил")
                    }
                    RecordCodec.assignment(record.proceedingAssignment)
                        .put("value", record.proceedingType.key)
                }
        } else {
            null
        }
        // While the type is unassigned or derived by a number rule, and not forced,
        // proceeding_type is left out of the wire data, so a derived type is not sent as an edited
        // field.
        if (kind == "case" && !after.deleted && !forceProceedingType &&
            RecordCodec.case(after).proceedingAssignment.origin in
            setOf(ProceedingOrigin.UNASSIGNED, ProceedingOrigin.NUMBER_RULE)
        ) {
            afterWire.remove("proceeding_type")
        }
        // Forced fields are added to the change set even when equal to before. Example: an
        // enforcement whose before payload has debtorDetailsConflict true and after false forces
        // debtor_details, so the settled value is sent even if unchanged.
        val force = if (forceProceedingType && !after.deleted) {
            setOf("proceeding_type")
        } else if (kind == "enforcement" && before != null &&
            JSONObject(before.payload).optBoolean("debtorDetailsConflict") &&
            !JSONObject(after.payload).optBoolean("debtorDetailsConflict") && !after.deleted
        ) {
            setOf("debtor_details")
        } else {
            emptySet()
        }
        // force and seed are passed on positionally.
        enqueueValues(kind, id, parent, beforeWire, afterWire, after.deleted, operationId, force, seed)
    }

    /**
     * A field value is queued under its case id as parent, which links it to that case's
     * operations for dependencies and case state.
     */
    suspend fun enqueueField(
        before: FieldValueEntity?,
        after: FieldValueEntity,
        caseId: String?,
        operationId: String,
    ) {
        // Field values have no forced fields or seed, so defaults apply.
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

    /**
     * Central enqueue path: builds the change set, computes dependencies on open operations,
     * inserts one outbox row and bumps the meta revision.
     */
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
        // The shadow supplies the base revision and per-field base revisions recorded with the
        // operation; absent for entities the server has not reported yet.
        val shadow = dao.shadow(owner, kind, id)
        // A delete sends an empty intent; otherwise only differing fields are kept by
        // SyncCodec.changed.
        val changed = if (delete) JSONObject() else SyncCodec.changed(before, after)
        // after.get throws if a forced field is missing from the after data.
        for (field in force) changed.put(field, after.get(field))
        if (initialAssignment != null) changed.put("_initial_proceeding_assignment", initialAssignment)
        // An edit with no effective change is dropped without a row or a touch; deletes are always
        // queued.
        if (!delete && changed.length() == 0) return
        // Read the outbox before inserting, so the new operation does not depend on itself.
        val pending = dao.outbox(owner)
        // Entity ids whose open operations this one must wait for: the parent, both linked cases
        // of a link, and the definition and target of a field value.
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
                // getString throws when a field value lacks definition_id or target_id.
                add(after.getString("definition_id"))
                add(after.getString("target_id"))
            }
        }
        // For each matching kind and entity pair, takes the last non-terminal row in outbox order.
        // Example: case C with o1 applied and o2 pending; a hearing queued under C depends only on
        // o2. Pairs with no open row add nothing.
        val dependencies = pending
            .filter { (it.kind == kind && it.entityId == id) || it.entityId in relatedEntityIds }
            .groupBy { it.kind to it.entityId }
            .values.mapNotNull { group -> group.lastOrNull { it.status !in terminal } }
            .map { it.operationId }.distinct()
        // A profile is never created from here; its first queued change is a patch.
        val action = if (delete) "delete" else if (before == null && kind != "profile") "create" else "patch"
        // With no shadow the base revision is 0 and field revisions are an empty object; next()
        // replaces base 0 with the shadow revision at freeze time.
        dao.insertOperation(SyncOutboxEntity(
            ownerId = owner, operationId = operationId, kind = kind, entityId = id, parentId = parent,
            action = action, intentJson = changed.toString(), beforeJson = before?.toString(),
            baseRevision = shadow?.revision ?: 0L, baseFieldsJson = shadow?.let { org.json.JSONObject(it.json).optJSONObject("field_revisions")?.toString() } ?: "{}",
            dependenciesJson = JSONArray(dependencies).toString())
        )
        // The meta revision is bumped so observers see the new queued operation.
        touch()
    }

    /**
     * Queues a sync action for the entity. An operation id that is already stored is reused only
     * for the same request; an equal pending action returns its operation id, and a pending
     * decision for the same version is rejected.
     */
    suspend fun queueAction(kind: String, id: String, path: String, bodyJson: String): String {
        // Both the entity id and the operation id must be UUIDs before anything is read.
        requireUuid(id)
        val requested = JSONObject(bodyJson)
        val operationId = requireUuid(requested.getString("operation_id"))
        // The whole path must match one of four endpoint shapes; each id segment is 36 characters
        // of lowercase hex and dashes.
        val actionPathPattern = Regex("/v1/(edit-conflicts/[0-9a-f-]{36}/resolve|hearings/[0-9a-f-]{36}/locks|source-(proposals|conflicts)/[0-9a-f-]{36}/decisions|cases/[0-9a-f-]{36}/source-details/decisions)")
        if (!actionPathPattern.matches(path)) throw ValidationException("Недопустимое действие синхронизации")
        // A known operation id is accepted again only with the same path and an equal body,
        // returning it without inserting; anything else throws.
        val previous = dao.operation(owner, operationId)
        if (previous != null) {
            val same = previous.requestPath == path && SyncCodec.same(JSONObject(previous.intentJson), requested)
            if (!same) throw ValidationException("Идентификатор операции уже использован")
            return operationId
        }
        val meta = dao.syncMeta(owner)
        val generation = meta?.generation
        val outbox = dao.outbox(owner)
        // Candidates share kind, entity and path and are not cancelled. Terminal rows count only
        // if they were queued under the current generation, so a decision applied before a server
        // restore does not hide a new one.
        val duplicateCandidates = outbox.filter {
            it.kind == kind && it.entityId == id && it.requestPath == path &&
            it.status != "cancelled" && (it.status !in terminal || it.expectedGeneration == generation)
        }
        // Request body without its operation id, used to compare the content of actions.
        fun queueActionContent(source: JSONObject): JSONObject =
            JSONObject(source.toString()).apply { remove("operation_id") }
        // Compared without operation_id, so a retry carrying a fresh id but the same content
        // returns the earlier row's id.
        val requestedContent = queueActionContent(requested)
        duplicateCandidates.firstOrNull { SyncCodec.same(queueActionContent(JSONObject(it.intentJson)), requestedContent) }
            ?.let { return it.operationId }
        val activePredecessors = duplicateCandidates.filter { it.status !in terminal }
        // The version key depends on the body: proposal id with base revision, else proposal
        // version, else base revision with conflict revision. Example: a pending resolve with base
        // 5 and conflict revision 2 blocks a new resolve with base 5 and conflict revision 2 but a
        // different action.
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
        // Action rows store the request body as their frozen body straight away, so next() never
        // rebuilds it, and they keep the generation current at insert time.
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

    /**
     * Возвращает следующую готовую к отправке операцию из очереди. Перед первой попыткой
     * тело операции замораживается, чтобы повторная отправка шла с тем же запросом.
     */
    suspend fun next(): SyncOperation? {
        // Nothing is sent before the first bootstrap has completed.
        val meta = dao.syncMeta(owner) ?: return null
        if (!meta.bootstrapped) return null
        val outbox = dao.outbox(owner); val byId = outbox.associateBy { it.operationId }
        // Open conflicts block further unfrozen edits of the same entity.
        val conflicts = dao.conflicts(owner).filter { it.status in setOf("pending", "resolving") }
        // Walks rows in outbox order and returns the first one that passes all checks. Rows
        // failing the deletion check are rejected and freezing is written during the walk, so a
        // call can change several rows.
        return outbox
            .filter { it.status in setOf("pending", "frozen") }
            .firstNotNullOfOrNull { row ->
                val rowDependencies = SyncCodec.arrayStrings(row.dependenciesJson)
                // Операция ждёт, пока все её зависимости не придут в конечный статус.
                if (rowDependencies.any { byId[it]?.status !in terminal }) return@firstNotNullOfOrNull null
                // Frozen rows and action rows skip the conflict, ordering and deletion checks, so
                // a request already built is retried unchanged.
                val alreadyFrozen = row.frozenJson != null
                // Запись с открытым конфликтом или с более ранней незавершённой операцией пока не отправляется.
                if (!alreadyFrozen && row.requestPath == null) {
                    if (conflicts.any { it.kind == row.kind && it.entityId == row.entityId }) return@firstNotNullOfOrNull null
                    if (outbox.any { it.sequence < row.sequence && it.kind == row.kind && it.entityId == row.entityId && it.status !in terminal }) return@firstNotNullOfOrNull null
                }
                // The shadow is the server state the request is based on.
                val shadow = dao.shadow(owner, row.kind, row.entityId)
                // Родитель, дело записи или одно из связанных дел удалены на сервере.
                val parentDeleted = !alreadyFrozen && (
                    row.parentId?.let { parentId ->
                        dao.shadow(owner, if (row.kind == "enforcement_payment") "enforcement" else "case", parentId)?.deleted == true
                    } == true ||
                        (!(row.kind == "case_link" && row.action == "delete") &&
                            caseId(row.kind, row.entityId, row.parentId)?.let { id ->
                                dao.shadow(owner, "case", id)?.deleted == true
                            } == true) ||
                        (row.kind == "case_link" && row.action != "delete" &&
                            linkCaseIds(row.entityId).any { id -> dao.shadow(owner, "case", id)?.deleted == true })
                    )
                // An edit whose record or owning case is deleted on the server is turned into an
                // entity_deleted conflict through reject() and the walk continues.
                if (!alreadyFrozen && row.requestPath == null && (shadow?.deleted == true || parentDeleted)) {
                    val body = JSONObject()
                        .put("code", "entity_deleted")
                        .put("message", "Запись или её дело удалены на сервере")
                        .put(
                            "current",
                            if (shadow != null) JSONObject(shadow.json)
                            else JSONObject().put("id", row.entityId).put("deleted", true).put("revision", 0)
                        )
                    // Status 409 makes reject() store the row as a conflict.
                    reject(row, 409, body)
                    return@firstNotNullOfOrNull null
                }
                var frozen = row.frozenJson
                // Fixed at freeze time: a frozen row keeps the generation it was built under even
                // if meta changes later.
                val expectedGeneration = row.expectedGeneration ?: meta.generation
                // Entity operations need a known generation; this sets an error and ends the whole
                // call with null. Action rows may go on with a null generation.
                if (row.requestPath == null && expectedGeneration == null) {
                    touch("Сначала необходимо получить версию сервера")
                    return null
                }
                // Builds the request once; later calls reuse frozenJson, so retries send identical
                // bodies.
                if (frozen == null) {
                    val intent = JSONObject(row.intentJson)
                    // The assignment is taken out of the values and sent as a separate top-level
                    // field.
                    val assignment = intent.optJSONObject("_initial_proceeding_assignment")
                    intent.remove("_initial_proceeding_assignment")
                    // A seed on anything but a case create is treated as invalid and throws.
                    if (assignment != null && !(row.kind == "case" && row.action == "create")) {
                        throw ValidationException("Исходное автоопределение допустимо только при создании дела")
                    }
                    // Per-field base revisions recorded at enqueue time; missing keys are filled
                    // below.
                    val fields = JSONObject(row.baseFieldsJson)
                    var base = row.baseRevision
                    if (row.action != "create") {
                        // A patch or delete needs the server copy; without it the row is skipped
                        // and an error recorded.
                        if (shadow == null) {
                            touch("Сначала необходимо получить серверную запись")
                            return@firstNotNullOfOrNull null
                        }
                        // A row queued before the shadow existed takes the shadow's current
                        // revision as its base.
                        if (base == 0L) base = shadow.revision
                        val current = JSONObject(shadow.json)
                        val currentFields = current.optJSONObject("field_revisions") ?: JSONObject()
                        val before = row.beforeJson?.let { JSONObject(it) } ?: JSONObject()
                        // For a delete, a later revision confirmed by an earlier acknowledged edit
                        // of the same entity replaces the base when every before value equals that
                        // confirmed entity. Example: base 3, earlier patch acknowledged with
                        // revision 4 and matching values gives base 4.
                        if (row.action == "delete") {
                            val ack = outbox.lastOrNull {
                                it.sequence < row.sequence && it.kind == row.kind && it.entityId == row.entityId &&
                                    it.status in setOf("applied", "resolved") && it.resultJson != null && it.requestPath == null
                            }?.resultJson?.let { JSONObject(it).optJSONObject("entity") }
                            // Удаление опирается на подтверждённую ревизию, если с тех пор поля не менялись.
                            if (ack != null && ack.optLong("revision") > base &&
                                before.keys().asSequence().all { SyncCodec.same(before.opt(it), ack.opt(it)) }
                            ) base = ack.getLong("revision")
                        }
                        // A field with no recorded base uses the shadow's field revision, default
                        // 1, when the before value equals the current server value, and 0
                        // otherwise.
                        for (key in intent.keys()) {
                            if (!fields.has(key)) {
                                fields.put(key, if (SyncCodec.same(before.opt(key), current.opt(key))) currentFields.optLong(key, 1L) else 0L)
                            }
                            // Последняя подтверждённая операция над той же записью, менявшая это поле.
                            val acked = outbox.lastOrNull {
                                it.sequence < row.sequence && it.kind == row.kind && it.entityId == row.entityId &&
                                    it.status in setOf("applied", "resolved") && it.resultJson != null && it.requestPath == null &&
                                    (JSONObject(it.intentJson).has(key) ||
                                        (row.kind == "case" && key == "proceeding_type" &&
                                            (JSONObject(it.intentJson).has("number") ||
                                                JSONObject(it.intentJson).has("_initial_proceeding_assignment")) &&
                                            JSONObject(it.resultJson).optJSONObject("entity")
                                                ?.optJSONObject("proceeding_assignment")
                                                ?.let { proceeding -> SyncCodec.text(proceeding, "origin") } == "number_rule"))
                            }?.resultJson?.let { JSONObject(it).optJSONObject("entity") }
                            // A field revision from the latest acknowledged operation wins if it
                            // is higher. Example: stored title base 2, acknowledged entity reports
                            // title revision 3; if before.title equals the acknowledged title the
                            // base becomes 3, else 0. For cases, an acknowledged number change
                            // whose result carries a number_rule origin counts as touching
                            // proceeding_type.
                            val revision = acked?.optJSONObject("field_revisions")?.optLong(key, 1L) ?: 0L
                            if (acked != null && revision > fields.optLong(key)) {
                                fields.put(key, if (SyncCodec.same(before.opt(key), acked.opt(key))) revision else 0L)
                            }
                        }
                    }
                    // Creates always send base revision 0; only patches send per-field bases, one
                    // per intent key.
                    val request = JSONObject()
                        .put("operation_id", row.operationId)
                        .put("entity_id", row.entityId)
                        .put("base_revision", if (row.action == "create") 0L else base)
                        .put(
                            "base_field_revisions",
                            if (row.action != "delete" && row.action != "create") JSONObject().apply {
                                // Fields not filled in above default to 0.
                                for (key in intent.keys()) put(key, fields.optLong(key, 0L))
                            } else JSONObject()
                        )
                    // Body shape by action: creates send the intent as values, deletes send empty
                    // values, patches send SyncCodec.patch of the intent.
                    if (row.action == "create") request.put("values", intent)
                    else if (row.action == "delete") request.put("values", JSONObject())
                    else request.put("patch", SyncCodec.patch(intent))
                    // The seed taken out of the intent is sent here, only for case creates.
                    assignment?.let { request.put("initial_proceeding_assignment", it) }
                    // The row is stored as frozen with this body before it is returned, so a crash
                    // after sending still retries the same request.
                    frozen = request.toString()
                    // Обычная операция замораживается до первой попытки.
                    dao.putOperation(row.copy(frozenJson = frozen, status = "frozen", expectedGeneration = expectedGeneration))
                    // Freezing changes the outbox, so the meta revision is bumped.
                    touch()
                }
                // A parent id is passed only for creates of the four child kinds. Only
                // dependencies already applied are listed, since every dependency is terminal at
                // this point.
                SyncOperation(
                    row.operationId, row.kind, row.entityId,
                    if (row.action == "create" && row.kind in setOf("hearing", "case_event", "enforcement", "enforcement_payment")) row.parentId else null,
                    row.action, requireNotNull(frozen),
                    rowDependencies.filter { byId[it]?.status == "applied" },
                    row.requestPath,
                    expectedGeneration
                )
            }
    }

    // Applies the server's answer to a queued local operation and resolves any matching edit conflicts.
    suspend fun acknowledge(response: SyncOperationResult) {
        // Rejects a malformed id before any lookup; an unknown id throws.
        requireUuid(response.operationId)
        val row = dao.operation(owner, response.operationId)
            ?: throw ValidationException("Неизвестная операция синхронизации")
        // An answer for a row already in a terminal status has no effect.
        if (row.status in terminal) return
        val body = JSONObject(response.bodyJson)
        // Statuses 401, 408, 429 and 500 and above leave the row as it is and only record an
        // error, so next() returns it again. Example: 503 keeps the frozen row and sets the
        // temporary-outage message.
        if (response.status !in 200..299) {
            // Anything other than auth, timeout, rate limit or a server error is a final rejection.
            if (response.status != 401 && response.status != 408 && response.status != 429 && response.status < 500) {
                // Every other non-success status is final: reject() stores an error or conflict
                // and rebuild() reprojects.
                reject(row, response.status, body)
                rebuild()
                return
            }
            touch(
                if (response.status == 401) "Нужно восстановить вход"
                else "Сервер временно недоступен. Изменения сохранены на телефоне"
            )
            return
        }
        // A success body must echo the operation id, otherwise it throws without changing
        // anything.
        if (SyncCodec.text(body, "operation_id") != row.operationId) {
            throw ValidationException("Сервер подтвердил другую операцию")
        }
        // The full response is kept as resultJson; next() later reads its entity for delete base
        // and per-field base revisions.
        dao.putOperation(row.copy(status = "applied", resultJson = body.toString(), error = null))
        // The returned entity becomes the new shadow without a history entry.
        body.optJSONObject("entity")?.let {
            putRemote(RemoteEntity(row.kind, it.toString()), false)
        }
        // A successful edit-conflict resolve also closes the matching local conflicts and their
        // original operations.
        if (row.requestPath != null && row.requestPath.startsWith("/v1/edit-conflicts/")) {
            val resolution = JSONObject(row.intentJson)
            val original = SyncCodec.text(resolution, "_local_original_operation")
            // Path looks like /v1/edit-conflicts/{id}/...
            val id = row.requestPath.split('/')[3]
            // Matches by server conflict id or by the original operation recorded in the body's
            // _local_original_operation field.
            val matching = dao.conflicts(owner).filter { it.serverId == id || it.operationId == original }
            for (conflict in matching) {
                // Each matched conflict is resolved with its revision bumped, so a view holding
                // the old revision can no longer resolve it.
                dao.putConflict(conflict.copy(revision = conflict.revision + 1L, status = "resolved"))
                dao.operation(owner, conflict.operationId)?.let {
                    dao.putOperation(it.copy(status = "resolved", resultJson = body.toString(), error = null))
                }
            }
        }
        // Meta is touched with no message, clearing any earlier error, and then local records are
        // reprojected.
        touch()
        rebuild()
    }

    // Handles an operation the server refused: waits on a failed dependency, cancels a rejected case
    // source decision, reopens stale edit conflicts, or stores a new conflict for the user to resolve.
    private suspend fun reject(row: SyncOutboxEntity, status: Int, body: JSONObject) {
        // Bodies without a code are treated as sync_error.
        val code = body.optString("code", "sync_error")
        // The row keeps its status and is retried once its dependency finishes.
        if (code == "dependency_failed") {
            touch("Ожидается выполнение связанной операции"); return
        }
        // Rejected case source decisions are cancelled rather than turned into conflicts.
        if (status == 409 && code in rejectedCaseSourceCodes && isCaseSourceDecision(row)) {
            cancelRejectedCaseSourceDecision(row, code, body.toString()); touch(); return
        }
        // A stale resolve of an edit conflict puts the resolving conflicts back to pending with
        // the latest server state and cancels the resolve. With no resolving conflict it falls
        // through to the general path.
        if (status == 409 && code == "stale_conflict" && row.requestPath?.startsWith("/v1/edit-conflicts/") == true) {
            val id = row.requestPath.split('/')[3]
            val conflicts = dao.conflicts(owner).filter { it.serverId == id && it.status == "resolving" }
            if (conflicts.isNotEmpty()) {
                body.optJSONObject("current")?.let { putRemote(RemoteEntity(row.kind, it.toString()), false) }
                dao.putOperation(row.copy(status = "cancelled", resultJson = body.toString(), error = code))
                conflicts.forEach { old ->
                    val localShadow = dao.shadow(owner, old.kind, old.entityId)
                    // Prefers the shadow just refreshed from current, then the body's current,
                    // then the old value.
                    val currentJson = localShadow?.json ?: body.optJSONObject("current")?.toString() ?: old.currentJson
                    dao.putConflict(old.copy(status = "pending", revision = old.revision + 1,
                        currentJson = currentJson,
                        message = "Запись снова изменилась. Сравните актуальные значения и выберите решение"))
                }
                touch(); return
            }
        }
        // The server state for the conflict: from the body, else the shadow, else a stub with
        // revision 0.
        val current = body.optJSONObject("current")
            ?: dao.shadow(owner, row.kind, row.entityId)?.let { JSONObject(it.json) }
            ?: JSONObject().put("id", row.entityId).put("revision", 0)
        // The user's attempt as conflictViews() and resolve() read it: the frozen request, or the
        // raw intent wrapped as values, plus delete and create flags.
        val mine = (row.frozenJson?.let(::JSONObject) ?: JSONObject().put("values", JSONObject(row.intentJson)))
            .put("delete", row.action == "delete").put("create", row.action == "create")
        // An earlier conflict for the same operation only supplies the revision to continue from.
        val old = dao.conflict(owner, row.operationId)
        val serverId = SyncCodec.text(body, "conflict_id")
        val caseId = caseId(row.kind, row.entityId, row.parentId)
        val message = when (code) {
            "entity_deleted" -> "Запись удалена на сервере. Локальный черновик сохранён в конфликте"
            "edit_conflict" -> "Одно поле изменено на телефоне и на сервере"
            else -> "Изменения не приняты сервером. Локальные данные сохранены"
        }
        // One conflict row per operation id; serverRevision comes from conflict_revision, default
        // 1.
        dao.putConflict(SyncConflictEntity(owner, row.operationId, serverId, row.kind, row.entityId, caseId,
            code, message, mine.toString(), current.toString(), (old?.revision ?: 0L) + 1,
            body.optLong("conflict_revision", 1)))
        // 409 becomes conflict and any other final status error; both stay non-terminal, so the
        // row keeps blocking later ones and counts as pending.
        dao.putOperation(row.copy(status = if (status == 409) "conflict" else "error",
            resultJson = body.toString(), error = code))
        touch()
        // A deleted server state with a real revision is stored as shadow, so rebuild marks the
        // local record deleted.
        if (current.optBoolean("deleted") && row.kind in SyncCodec.supported && current.optLong("revision") > 0) {
            putRemote(RemoteEntity(row.kind, current.toString()), false)
        }
    }

    // A queued case source decision is only valid if its frozen payload has exactly the expected
    // fields, matches the row and agrees with the recorded intent.
    private fun isCaseSourceDecision(row: SyncOutboxEntity): Boolean = row.ownerId == owner &&
        row.kind == "case" && row.action == "action" && row.parentId == null && row.baseRevision >= 1L &&
        row.requestPath == "/v1/cases/${row.entityId}/source-details/decisions" &&
        runCatching {
            requireUuid(row.entityId)
            requireUuid(row.operationId)
            // opt returns the raw JSON number, so only integral values pass the type check below.
            val baseRevision = JSONObject(requireNotNull(row.frozenJson)).opt("base_revision")
            val payload = JSONObject(requireNotNull(row.frozenJson))
            payload.keys().asSequence().toSet() == setOf(
                "operation_id",
                "proposal_id",
                "base_revision",
                "action",
            ) && SyncCodec.text(payload, "operation_id") == row.operationId &&
                requireUuid(payload.getString("proposal_id")).let { true } &&
                (baseRevision is Int || baseRevision is Long) && baseRevision.toLong() == row.baseRevision &&
                SyncCodec.text(payload, "action") in setOf("accept", "keep") &&
                SyncCodec.same(payload, JSONObject(row.intentJson))
        }.getOrDefault(false)

    // Cancels the rejected decision and resolves its pending conflict, if one matches.
    private suspend fun cancelRejectedCaseSourceDecision(
        row: SyncOutboxEntity,
        code: String,
        resultJson: String?,
    ) {
        // The decision row is closed as cancelled with the rejection code and body kept.
        dao.putOperation(
            row.copy(
                status = "cancelled",
                resultJson = resultJson,
                error = code,
            ),
        )
        // Only a local, pending case conflict for the same case and code is resolved; others are
        // left alone.
        dao.conflict(owner, row.operationId)?.takeIf { conflict ->
            conflict.serverId == null && conflict.kind == "case" &&
                conflict.entityId == row.entityId && conflict.caseId == row.entityId &&
                conflict.code == code && conflict.status == "pending"
        }?.let { conflict -> dao.putConflict(conflict.copy(revision = conflict.revision + 1L, status = "resolved")) }
    }

    /**
     * Resolves a conflict chosen by the user, keeping either the server or the local version.
     */
    suspend fun resolve(
        operationId: String,
        keepLocal: Boolean,
        expectedRevision: Long,
    ) {
        val row = dao.conflict(owner, operationId)
            ?: throw ValidationException("Конфликт уже недоступен")
        // Optimistic check: the caller must pass the revision it showed; any later change throws.
        if (row.status != "pending" || row.revision != expectedRevision) {
            throw StaleRevisionException("Конфликт уже изменился. Откройте актуальные значения")
        }
        val current = JSONObject(row.currentJson)
        // A record deleted on the server cannot be brought back by keeping an older local edit.
        if (current.optBoolean("deleted") && keepLocal)
            throw ValidationException("Удалённую запись нельзя восстановить старым изменением")
        // Conflicts known to the server are resolved by queueing an edit-conflict resolve action.
        if (row.serverId != null) {
            val attempted = JSONObject(row.attemptedJson)
            // Falls back from a stored patch to values turned into a patch, then to an empty
            // patch.
            val patch = attempted.optJSONArray("patch")
                ?: attempted.optJSONObject("values")?.let(SyncCodec::patch)
                ?: JSONArray()
            // base_revision comes from the server copy; getLong throws if it has none.
            val body = JSONObject()
                .put("operation_id", newId())
                .put("conflict_revision", row.serverRevision)
                .put("base_revision", current.getLong("revision"))
                .put(
                    "action",
                    if (keepLocal) if (attempted.optBoolean("delete")) "delete" else "apply"
                    else "keep_server",
                )
            // A patch is sent only when applying local values, never for keep_server or delete.
            if (keepLocal && !attempted.optBoolean("delete")) body.put("patch", patch)
            // queueAction may return an earlier equal action or throw for a pending decision of
            // the same version, in which case the conflict stays pending.
            queueAction(row.kind, row.entityId, "/v1/edit-conflicts/${row.serverId}/resolve", body.toString())
            // Resolving hides the conflict; acknowledge() resolves it and a stale_conflict
            // rejection makes it pending again.
            dao.putConflict(row.copy(status = "resolving", revision = row.revision + 1))
            touch()
            return
        }
        // Local rejection conflicts can only be dismissed; keeping local throws.
        if (row.code != "generation_changed") {
            if (keepLocal) throw ValidationException(
                "Исправьте данные в карточке перед повторной отправкой; исходный черновик сохранён",
            )
            // Отменяется только исходное действие; локальная проекция не сбрасывается.
            dao.operation(owner, operationId)?.let {
                dao.putOperation(it.copy(status = "cancelled"))
            }
            dao.putConflict(row.copy(status = "resolved", revision = row.revision + 1))
            // The conflict is closed with a bumped revision and local records reprojected.
            touch(); rebuild(); return
        }
        // A placeholder made only of actions has no local values to keep.
        if (keepLocal && current.optBoolean("_action_only"))
            throw ValidationException("Сначала обновите предложение или закрепление и выберите актуальное действие")
        // Отменяем незавершённые операции этой записи, отклонённые из-за смены поколения.
        dao.outbox(owner).filter {
            it.kind == row.kind && it.entityId == row.entityId &&
                    it.status !in terminal && it.resultJson?.let { r ->
                JSONObject(r).optString("code") == "generation_changed"
            } == true
        }.forEach { dao.putOperation(it.copy(status = "cancelled")) }
        // From here the conflict is resolved regardless of the branch taken below.
        dao.putConflict(row.copy(status = "resolved", revision = row.revision + 1))
        // Keeping the server version of an entity the server has no copy of also removes it
        // locally.
        if (!keepLocal) {
            if (dao.shadow(owner, row.kind, row.entityId) == null)
                discardProjection(row.kind, row.entityId)
            touch(); rebuild(); return
        }
        // Keeping local re-queues the merged intent under a new operation id against the current
        // shadow.
        val attempted = JSONObject(row.attemptedJson)
        val intended = attempted.optJSONObject("values") ?: JSONObject()
        val base = dao.shadow(owner, row.kind, row.entityId)
        val baseObj = base?.let { JSONObject(it.json) }
        // The server already holds the record, so the case is patched and the creation seed no
        // longer applies.
        if (baseObj != null) intended.remove("_initial_proceeding_assignment")
        // Example: values {title:"A"} and shadow {title:"B", revision 4} give before = shadow and
        // after = shadow with title A, so only title is queued. A delete of an entity with no
        // server copy is discarded locally instead.
        if (baseObj != null || !attempted.optBoolean("delete"))
            enqueueValues(
                row.kind, row.entityId,
                dao.record(owner, row.entityId)?.parentId
                    ?: baseObj?.let { parent(row.kind, it) }
                    ?: if (row.kind == "enforcement_payment" || row.kind == "case") null else row.caseId,
                baseObj,
                if (baseObj == null) intended else SyncCodec.apply(baseObj, intended),
                attempted.optBoolean("delete"),
                newId(),
            )
        else discardProjection(row.kind, row.entityId)
        // touch and rebuild run after either branch.
        touch()
        rebuild()
    }

    // Applies a server page: checks and rewrites the shadow copies on bootstrap, stores the server
    // items, turns pending operations into conflicts after a generation change and updates the sync meta.
    suspend fun apply(items: List<RemoteEntity>, cursor: String? = null, bootstrap: Boolean = false, generation: String? = null) {
        // Requires meta created by initialize().
        val meta = requireNotNull(dao.syncMeta(owner))
        // A generation change is detected only on a bootstrap where both the old and new
        // generations are known and differ.
        val generationChanged = bootstrap && generation != null && meta.generation != null && generation != meta.generation
        // Shadows before this page; only needed on bootstrap.
        val old = if (bootstrap) dao.shadows(owner) else emptyList()
        if (bootstrap) {
            // Incoming items keyed by kind and id; unsupported kinds are not part of the snapshot
            // check.
            val incoming = items.filter { it.kind in SyncCodec.supported }.associateBy { it.kind to JSONObject(it.json).getString("id") }
            // Shadows the snapshot need not contain: unsupported kinds, and enforcement, payment
            // or reminder shadows with no local record.
            val opaqueOld = old.filter { shadow ->
                when {
                    shadow.kind !in SyncCodec.supported -> true
                    shadow.kind in setOf("enforcement", "enforcement_payment", "reminder_rule") -> dao.record(owner, shadow.id) == null
                    else -> false
                }
            }
            // These keys are exempt from the completeness check below.
            val opaqueKeys = opaqueOld.map { it.kind to it.id }.toSet()
            // A record deleted earlier must not come back alive through a snapshot.
            old.filter { it.deleted }.forEach { shadow ->
                incoming[shadow.kind to shadow.id]?.let { item ->
                    if (!JSONObject(item.json).optBoolean("deleted")) {
                        // Throws before any shadow is cleared, so local data stays as it was.
                        throw ValidationException("Сервер вернул ранее удалённую запись. Нужна отдельная проверка восстановления")
                    }
                }
            }
            // Without a generation change, every live supported shadow must come back; one missing
            // record aborts the whole page.
            if (!generationChanged) {
                val missing = old.firstOrNull { shadow ->
                    shadow.kind in SyncCodec.supported && !shadow.deleted &&
                        (shadow.kind to shadow.id) !in incoming && (shadow.kind to shadow.id) !in opaqueKeys
                }
                if (missing != null) throw ValidationException("Полный серверный снимок не содержит прежнюю запись и её удаление")
            }
            // All shadows are replaced, keeping only old tombstones and exempt shadows that the
            // page does not supersede.
            dao.clearShadows(owner)
            old.filter { it.deleted && (it.kind to it.id) !in incoming }.forEach { dao.putShadow(it) }
            opaqueOld.filter { (it.kind to it.id) !in incoming }.forEach { dao.putShadow(it) }
            // After a restore from another generation, live records that vanished from the server
            // and have no open operation are queued again as creates.
            if (generationChanged) {
                val queued = dao.outbox(owner)
                val absent = old.filter { shadow ->
                    shadow.kind in SyncCodec.supported && !shadow.deleted &&
                        (shadow.kind to shadow.id) !in incoming &&
                        queued.none { op -> op.kind == shadow.kind && op.entityId == shadow.id && op.status !in terminal }
                }
                absent.forEach { shadow ->
                    val shadowJson = JSONObject(shadow.json)
                    val record = dao.record(owner, shadow.id)
                    // Field values are re-sent from the shadow JSON; other kinds need a local
                    // record or are skipped.
                    val wire = if (shadow.kind == "field_value") shadowJson else record?.let { SyncCodec.toWire(shadow.kind, it.payload) } ?: return@forEach
                    dao.insertOperation(SyncOutboxEntity(
                        0L, owner, newId(), shadow.kind, shadow.id,
                        parent(shadow.kind, shadowJson), "create",
                        wire.toString(), null, 0L, "{}", "[]"
                    ))
                }
            }
        }
        // Порядок применения задаёт priority().
        items.sortedBy { priority(it.kind) }.forEach { putRemote(it, !bootstrap) }
        // After a generation change every open operation is in doubt; each entity's rows are
        // closed as conflicts and one generation_changed conflict is stored per entity.
        if (generationChanged) {
            val pending = dao.outbox(owner).filter { it.status !in terminal }
            pending.groupBy { it.kind to it.entityId }.forEach { (entityKey, rows) ->
                val first = rows.last()
                // Intents of entity rows are merged in order, later keys overwriting earlier ones;
                // action rows add nothing.
                val intent = JSONObject()
                rows.filter { it.requestPath == null }.forEach { row ->
                    JSONObject(row.intentJson).keys().forEach { intent.put(it, JSONObject(row.intentJson).get(it)) }
                }
                val shadow = dao.shadow(owner, entityKey.first, entityKey.second)
                // With no server copy, missing fields are filled from local data without
                // overriding the intent.
                if (shadow == null && rows.any { it.requestPath == null }) {
                    val local = if (entityKey.first == "field_value") {
                        dao.values(owner).firstOrNull { it.id == entityKey.second }?.let(SyncCodec::fieldToWire)
                    } else {
                        dao.record(owner, entityKey.second)?.let { SyncCodec.toWire(entityKey.first, it.payload) }
                    }
                    // Без серверного снимка недостающие поля берутся из локальных данных, не перекрывая намерение.
                    local?.let { json ->
                        json.keys().forEach { key -> if (!intent.has(key)) intent.put(key, json.get(key)) }
                    }
                }
                // The stub marks an entity the server no longer reports.
                val shadowJson = shadow?.let { JSONObject(it.json) } ?: JSONObject().put("id", entityKey.second).put("revision", 0).put("_missing_snapshot", true)
                // Маркер: ни одна операция не несёт локального намерения (у всех есть requestPath).
                if (rows.all { it.requestPath != null }) shadowJson.put("_action_only", true)
                // Every row of the entity, action rows included, becomes a conflict with a
                // generation_changed result.
                rows.forEach { row ->
                    val error = JSONObject().put("code", "generation_changed")
                    dao.putOperation(row.copy(status = "conflict", resultJson = error.toString(), error = "generation_changed"))
                }
                // An existing conflict for the same key only supplies the revision to continue
                // from.
                val existing = dao.conflict(owner, first.operationId)
                dao.putConflict(SyncConflictEntity(
                    owner, first.operationId, null, entityKey.first, entityKey.second,
                    caseId(entityKey.first, entityKey.second, first.parentId), "generation_changed",
                    "Сервер восстановлен из другой версии. Исход отправленных изменений неизвестен; выберите нужные данные",
                    JSONObject().put("values", intent).put("delete", first.action == "delete").toString(),
                    shadowJson.toString(), (existing?.revision ?: 0L) + 1
                ))
            }
        }
        // Reprojects before updating meta; a null cursor or generation keeps the stored one, and
        // bootstrapped never goes back to false.
        rebuild()
        val latest = requireNotNull(dao.syncMeta(owner))
        dao.putSyncMeta(latest.copy(cursor = cursor ?: latest.cursor, bootstrapped = bootstrap || latest.bootstrapped, error = null, revision = latest.revision + 1, generation = generation ?: latest.generation))
    }

    /**
     * Only the three cache kinds are accepted, with every item of that kind. Shadows of the kind
     * are cleared first, so entries missing from the list disappear.
     */
    suspend fun replaceCollection(kind:String, items:List<RemoteEntity>){
        if(kind !in setOf("source_proposal","source_conflict","edit_conflict") || items.any { it.kind !=kind }) throw ValidationException("Эта коллекция не является кэшем предложений")
        dao.clearShadowKind(owner,kind);items.forEach{putRemote(it,false)};rebuild();touch()
    }
    /**
     * Lists open action rows; their frozen body exists because queueAction stores it on insert.
     */
    suspend fun pendingActions()=dao.outbox(owner).filter { it.requestPath != null && it.status !in terminal }.map { SyncOperation(it.operationId,it.kind,it.entityId,it.parentId,it.action,requireNotNull(it.frozenJson),emptyList(),it.requestPath,it.expectedGeneration) }
    // Marks the entity (and, for cases and enforcements, its children, their payments and field values) as deleted.
    private suspend fun discardProjection(kind:String,id:String){
        // A field value is only marked deleted, with revision bumped; nothing else is touched.
        if(kind=="field_value"){dao.values(owner).firstOrNull{it.id==id}?.let{dao.putValue(it.copy(revision=it.revision+1,deleted=true))};return}
        val records=dao.records(owner)
        // Takes the entity and, for cases and enforcements, its direct children, then payments of
        // any enforcement among them. Example: discarding case C covers C, its hearings, events
        // and enforcement E1, then E1's payments.
        var rows=records.filter{it.id==id||(kind in setOf("case","enforcement")&&it.parentId==id)}
        val ids=rows.map{it.id}.toSet()
        rows=rows+records.filter{it.kind=="enforcement_payment"&&it.parentId in ids&&it.id !in ids}
        rows.filterNot{it.deleted}.forEach{dao.putRecord(it.copy(revision=it.revision+1,deleted=true))}
        val affected=rows.map{it.id}.toSet()
        // Field values attached to any affected record are deleted too.
        dao.values(owner).filter{it.targetId in affected&&!it.deleted}.forEach{dao.putValue(it.copy(revision=it.revision+1,deleted=true))}
    }

    // Applies one remote record: checks its owner and identifiers, stores its shadow copy,
    // refreshes pending conflicts and records the resulting history entry.
    private suspend fun putRemote(remote: RemoteEntity, history: Boolean) {
        // Ids must be UUIDs; a wrong id throws before anything is stored.
        val json = JSONObject(remote.json)
        val id = requireUuid(json.getString("id"))
        // The owner check runs only when the item carries owner_id.
        SyncCodec.text(json, "owner_id")?.let {
            if (it != owner) {
                throw ValidationException("Ответ относится к другому владельцу")
            }
        }
        // History items are imported and never stored as shadows.
        if (remote.kind == "history") {
            importHistory(json)
            return
        }
        // Edit conflicts update a conflict row and are also kept as shadows.
        if (remote.kind == "edit_conflict") {
            importConflict(json)
            dao.putShadow(
                RemoteShadowEntity(owner, remote.kind, id, json.optLong("revision", 1L), false, json.toString())
            )
            return
        }
        // Unsupported kinds are stored raw, with revision or else version as their revision, and
        // without the checks below.
        if (!SyncCodec.supported.contains(remote.kind)) {
            dao.putShadow(
                RemoteShadowEntity(
                    owner, remote.kind, id,
                    json.optLong("revision", json.optLong("version", 1L)),
                    json.optBoolean("deleted"), json.toString()
                )
            )
            return
        }
        // A profile's id is the owner id itself.
        if (remote.kind == "profile" && id != owner) {
            throw ValidationException("Профиль относится к другому владельцу")
        }
        // The same identifier must not be reused for records of another kind
        if (dao.shadows(owner).any { it.id == id && SyncCodec.supported.contains(it.kind) && it.kind != remote.kind }) {
            throw ValidationException("Один идентификатор использован для разных видов записей; локальные данные сохранены")
        }
        // The same id may not belong to a local record of another kind or to a field value.
        val existing = dao.record(owner, id)
        if (existing != null && existing.kind != remote.kind) {
            throw ValidationException("Один идентификатор использован для разных видов записей; локальные данные сохранены")
        }
        if (remote.kind != "field_value" && dao.values(owner).any { it.id == id }) {
            throw ValidationException("Один идентификатор использован для разных видов записей; локальные данные сохранены")
        }
        // Supported kinds need a revision of at least 1.
        val revision = json.optLong("revision", -1L)
        if (revision < 1L) {
            throw ValidationException("Некорректная версия серверной записи")
        }
        // Older revisions are ignored. Example: shadow revision 5 and incoming revision 4 does
        // nothing.
        val previous = dao.shadow(owner, remote.kind, id)
        if (previous != null && previous.revision > revision) {
            return
        }
        // A tombstone cannot be replaced by a live copy.
        if (previous != null && previous.deleted && !json.optBoolean("deleted")) {
            throw ValidationException("Удалённая запись не может появиться повторно")
        }
        // An equal revision must carry equal data; if it does, nothing changes.
        if (previous != null && previous.revision == revision) {
            if (!SyncCodec.sameRevisionEntity(remote.kind, JSONObject(previous.json), json)) {
                throw ValidationException("Одна серверная версия содержит разные данные")
            }
            return
        }
        // The new shadow, then pending conflicts on it get the new current state and a bumped
        // revision if it differs.
        dao.putShadow(RemoteShadowEntity(owner, remote.kind, id, revision, json.optBoolean("deleted"), json.toString()))
        val pending = dao.conflicts(owner).filter {
            it.status == "pending" && it.kind == remote.kind && it.entityId == id
        }
        for (conflict in pending) {
            if (!SyncCodec.same(JSONObject(conflict.currentJson), json)) {
                dao.putConflict(conflict.copy(currentJson = json.toString(), revision = conflict.revision + 1L))
            }
        }
        // History is written only for updates during non-bootstrap pages and never for deletions
        // or first sightings.
        if (!history || !SyncCodec.supported.contains(remote.kind) || previous == null || json.optBoolean("deleted")) {
            return
        }
        val row = dao.record(owner, id)
        val before = runCatching { SyncCodec.fromWire(remote.kind, JSONObject(previous.json), row) }.getOrNull()
        val after = runCatching { SyncCodec.fromWire(remote.kind, json, row) }.getOrNull()
        // Deterministic from kind, id and revision, so delivering the same change twice creates
        // one entry; importHistory removes this entry when the server's own record arrives.
        val historyId = stableId("change:" + remote.kind + ":" + id + ":" + revision)
        // If the new state cannot be decoded, no entry is written; field values do not need
        // decoding.
        if (after == null && remote.kind != "field_value") {
            return
        }
        if (dao.history(owner).any { it.id == historyId }) {
            return
        }
        val changes = if (remote.kind == "field_value") {
            listOf(
                HistoryChange(
                    "value",
                    "Дополнительное поле",
                    SyncCodec.display("value", JSONObject(previous.json).opt("value")),
                    SyncCodec.display("value", json.opt("value"))
                )
            )
        } else {
            RecordCodec.changes(remote.kind, before, requireNotNull(after))
        }
        // A field value on a non-case target is filed under the target record's parent.
        val caseId = when {
            remote.kind == "case" -> id
            remote.kind != "field_value" -> SyncCodec.text(json, "case_id")
            json.optString("target_kind") != "case" ->
                SyncCodec.text(json, "target_id")?.let { dao.record(owner, it)?.parentId }
            else -> SyncCodec.text(json, "target_id")
        }
        dao.insertHistory(
            RecordCodec.history(
                HistoryEntry(
                    historyId, owner, remote.kind, id, caseId, revision, clock(),
                    summary = "Получено изменение с сервера",
                    changes = changes + HistoryChange("remote_change", "Синхронизация", null, "Получено с сервера")
                )
            )
        )
    }

    // Derives a deterministic UUID from the owner and the given value (SHA-256, UUID version/variant bits set).
    private fun stableId(value: String): String {
        // Same owner and value always give the same UUID; the first 16 hash bytes are read as two
        // big-endian longs.
        val hash = java.security.MessageDigest.getInstance("SHA-256")
            .digest("$owner:$value".toByteArray(java.nio.charset.StandardCharsets.UTF_8))
        val bytes = java.util.Arrays.copyOf(hash, 16).also {
            it[6] = ((it[6].toInt() and 0x0f) or 0x40).toByte()
            it[8] = ((it[8].toInt() and 0x3f) or 0x80).toByte()
        }
        val buffer = java.nio.ByteBuffer.wrap(bytes)
        return java.util.UUID(buffer.long, buffer.long).toString()
    }

    // Imports one history record received from the server, skipping records already known locally.
    private suspend fun importHistory(json: JSONObject) {
        // Server history ids are kept as is; known ids are skipped.
        val historyId = json.getString("id")
        if (dao.history(owner).any { it.id == historyId }) return
        val entityKind = json.getString("entity_kind")
        val entityId = json.getString("entity_id").requireUuid()
        // Entries without an after state are ignored.
        val afterWire = json.optJSONObject("after") ?: return
        val revision = afterWire.optLong("revision", 1)
        val operationId = SyncCodec.text(json, "operation_id")
        // An entry for an operation already recorded on the same entity is skipped.
        if (operationId != null && dao.history(owner).any {
                it.entityKind == entityKind && it.entityId == entityId && it.operationId == operationId
            }
        ) return
        // Removes the synthetic entry putRemote may have made for the same revision, so the
        // server's entry replaces it.
        dao.deleteHistory(owner, stableId("change:$entityKind:$entityId:$revision"))
        val beforeWire = json.optJSONObject("before")
        val row = dao.record(owner, entityId)
        // Source details are used only for automatic updates of cases, hearings and events.
        val source = afterWire.optJSONObject("source_update")?.takeIf {
            it.optString("mode") == "auto" && entityKind in setOf("case", "hearing", "case_event")
        }
        // Typed field changes for supported kinds; a decode failure leaves an empty list. Other
        // kinds and deletions get one raw before and after change.
        val changes = if (entityKind in SyncCodec.supported && entityKind != "field_value" && !afterWire.optBoolean("deleted")) {
            runCatching {
                val before = beforeWire?.let { SyncCodec.fromWire(entityKind, it, row) }
                RecordCodec.changes(entityKind, before, SyncCodec.fromWire(entityKind, afterWire, row))
            }.getOrDefault(emptyList())
        } else {
            listOf(HistoryChange("server", "Сведения сервера", beforeWire?.toString(), afterWire.toString()))
        }
        val sourceChange = source?.let {
            HistoryChange("source_update", "Источник и получение", null, listOfNotNull(
                SyncCodec.text(it, "source_url"),
                SyncCodec.text(it, "received_at")?.let { value -> "Получено: $value" }
            ).joinToString("\n"))
        }
        val entry = HistoryEntry(
            id = historyId,
            ownerId = owner,
            entityKind = entityKind,
            entityId = entityId,
            caseId = SyncCodec.text(json, "case_id"),
            entityRevision = revision,
            atMillis = json.getLong("at") * 1000,
            operationId = operationId ?: stableId("history:$historyId"),
            summary = when {
                // Automatic source updates get their own summary before the deleted case.
                source != null -> "Автоматически обновлено с сайта суда"
                afterWire.optBoolean("deleted") -> "Удалено на сервере"
                else -> "Изменение на сервере"
            },
            changes = changes + listOfNotNull(sourceChange) + HistoryChange("remote_change", "Синхронизация", null, "Получено с сервера")
        )
        dao.insertHistory(RecordCodec.history(entry))
    }

    // Imports a sync conflict report: it checks an incoming conflict against the stored one, saves a new
    // conflict entry when needed, and marks the related outbox operation as resolved.
    private suspend fun importConflict(j: JSONObject) {
        // The attempted operation id keys the conflict row; a non-UUID throws.
        val attempted = j.getJSONObject("attempted")
        val operationId = requireUuid(attempted.getString("operation_id"))
        val existing = dao.conflict(owner, operationId)
        val current = j.getJSONObject("current")
        val status = j.optString("status", "pending")
        // Unchanged means same server id and revision, same current and attempted data, and the
        // same resolved state.
        val unchanged =
            existing != null &&
                existing.serverId == j.getString("id") &&
                existing.serverRevision == j.optLong("revision", 1) &&
                SyncCodec.same(JSONObject(existing.currentJson), current) &&
                SyncCodec.same(JSONObject(existing.attemptedJson), attempted) &&
                status == "resolved" == (existing.status == "resolved")
        // Skipping here avoids bumping the revision for repeated deliveries.
        if (unchanged) return
        dao.putConflict(
            SyncConflictEntity(
                ownerId = owner,
                operationId = operationId,
                serverId = j.getString("id"),
                kind = j.getString("entity_kind"),
                entityId = j.getString("entity_id"),
                caseId = if (j.getString("entity_kind") == "case") j.getString("entity_id") else SyncCodec.text(current, "case_id"),
                code = "edit_conflict",
                message = "Одно поле изменено на разных устройствах",
                attemptedJson = attempted.toString(),
                currentJson = current.toString(),
                revision = (existing?.revision ?: 0L) + 1L,
                serverRevision = j.optLong("revision", 1L),
                status =
                    when {
                        // The server can close a conflict; otherwise a local resolving state is
                        // kept so an ongoing resolve is not reopened.
                        status == "resolved" -> "resolved"
                        existing == null -> "pending"
                        existing.status == "resolving" -> existing.status
                        else -> "pending"
                    },
            ),
        )
        // A conflict resolved on the server also resolves its local operation, with the current
        // state as result entity.
        if (status == "resolved") {
            val operation = dao.operation(owner, operationId) ?: return
            dao.putOperation(operation.copy(status = "resolved", resultJson = JSONObject().put("entity", current).toString()))
        }
    }

    // Replays the open outbox over the remote shadows and brings the local records in line with the result.
    private suspend fun rebuild(onlyMissing: Boolean = false) {
        // Only entity operations are replayed; action rows do not change projections.
        val queue = dao.outbox(owner).filter { it.status !in terminal && it.requestPath == null }
        val shadows = dao.shadows(owner).filter { it.kind in SyncCodec.supported }
        // Parents are projected before children because keys are sorted by kind priority.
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
            // Intents apply in outbox order onto the shadow or an id stub; after a delete later
            // intents are skipped.
            if (!deleted) {
                for (op in pending) {
                    if (op.action == "delete") {
                        deleted = true
                    } else if (!deleted) {
                        projection = SyncCodec.apply(
                            projection ?: JSONObject().put("id", id).put("revision", 0),
                            JSONObject(op.intentJson),
                        )
                        // The queued parent id overrides the parent field in the projection.
                        op.parentId?.let { parentId ->
                            projection?.put(if (kind == "enforcement_payment") "enforcement_id" else "case_id", parentId)
                        }
                    }
                }
            }
            // An entity with no shadow whose only queued row is a delete has nothing to project.
            val j = projection ?: continue

            // Decides the case's proceeding assignment while it has queued changes.
            if (kind == "case" && !deleted && pending.isNotEmpty()) {
                val seed = pending.firstNotNullOfOrNull {
                    JSONObject(it.intentJson).optJSONObject("_initial_proceeding_assignment")
                }
                val typeChosen = pending.any { JSONObject(it.intentJson).has("proceeding_type") }
                when {
                    // A user-set type makes the assignment manual.
                    typeChosen -> j.put(
                        "proceeding_assignment",
                        RecordCodec.assignment(ProceedingAssignment(ProceedingOrigin.MANUAL)),
                    )
                    // The creation seed gives the assignment and its type.
                    seed != null -> {
                        j.put("proceeding_assignment", JSONObject(seed.toString()).apply { remove("value") })
                        j.put("proceeding_type", seed.getString("value"))
                    }
                    shadow == null || (
                        j.optJSONObject("proceeding_assignment")?.let { SyncCodec.text(it, "origin") } == "unassigned" &&
                            pending.any { JSONObject(it.intentJson).has("number") }
                        ) -> {
                        // Derive the proceeding type from the case number unless a number rule already set it.
                        val prior = dao.record(owner, id)
                            ?.let { RecordCodec.case(it) }
                            ?.takeIf { it.proceedingAssignment.origin == ProceedingOrigin.NUMBER_RULE }
                        // A local number-rule assignment keeps its type; otherwise the type is
                        // derived from the number, and no match leaves the case unspecified and
                        // unassigned.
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
                                        NUMBER_RULES,
                                    ),
                            ),
                        )
                    }
                }
            }

            // Field values go to their own table and need an existing definition and target.
            if (kind == "field_value") {
                val definitionId = SyncCodec.text(j, "definition_id") ?: continue
                val targetId = SyncCodec.text(j, "target_id") ?: continue
                val definitionRow = dao.record(owner, definitionId) ?: continue
                if (dao.record(owner, targetId) == null) continue
                val old = dao.values(owner).firstOrNull { it.id == id }
                var definition = RecordCodec.definition(definitionRow)
                // Text longer than the plain text limit turns the definition into a long text field.
                if (definition.type == FieldType.TEXT && !j.isNull("value") && j.getString("value").length > 1000) {
                    // The definition is upgraded and stored with its revision bumped.
                    definition = definition.copy(type = FieldType.LONG_TEXT)
                    dao.putRecord(
                        definitionRow.copy(
                            revision = definitionRow.revision + 1L,
                            payload = RecordCodec.payload(definition),
                        ),
                    )
                }
                // Deleting a field value also bumps its target's revision.
                if (deleted) {
                    if (old != null && !old.deleted) {
                        dao.putValue(old.copy(revision = old.revision + 1L, deleted = true))
                        bumpTarget(old.targetId)
                    }
                } else {
                    // Revision passed here is the old one or 1; it is compared below without
                    // revision.
                    val value = SyncCodec.fieldFromWire(owner, j, definition, old?.revision ?: 1L)
                    if (old == null) {
                        dao.putValue(value)
                        bumpTarget(value.targetId)
                    } else if (old != value.copy(revision = old.revision)) {
                        dao.putValue(value.copy(revision = old.revision + 1L))
                        bumpTarget(value.targetId)
                        if (old.targetId != value.targetId) {
                            bumpTarget(old.targetId)
                        }
                    }
                }
                continue
            }

            // Deletions only mark an existing live record.
            val old = dao.record(owner, id)
            if (deleted) {
                if (old != null && !old.deleted) {
                    dao.putRecord(old.copy(revision = old.revision + 1L, deleted = true))
                }
                continue
            }

            // Children of the four kinds need a parent id, and any parent must exist locally and
            // be live; otherwise the entity is skipped.
            val parent = parent(kind, j)
            if (kind in setOf("hearing", "case_event", "enforcement", "enforcement_payment") && parent == null) continue
            val parentRow = if (parent != null) dao.record(owner, parent) else null
            if (parent != null && (parentRow == null || parentRow.deleted)) continue

            // A payment needs an enforcement parent whose case matches any case_id in the data;
            // the case id is then written in.
            if (kind == "enforcement_payment") {
                if (parentRow == null || parentRow.kind != "enforcement") continue
                val caseId = parentRow.parentId ?: continue
                if (SyncCodec.text(j, "case_id") != null && SyncCodec.text(j, "case_id") != caseId) continue
                j.put("case_id", caseId)
            } else if (kind == "enforcement" && parentRow?.kind != "case") {
                continue
            }

            // An owner-scoped rule has no parent; case and hearing scopes need a parent of that
            // kind. Missing scope skips the rule.
            if (kind == "reminder_rule") {
                val scope = SyncCodec.text(j, "scope") ?: continue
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

            // Records that fail decoding or their kind's rules are skipped, leaving any old local
            // record as it is.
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

            // New records start at revision 1; existing ones are written only if payload, parent
            // or deletion differ, with revision bumped and undeleted.
            if (old == null) {
                dao.putRecord(RecordEntity(owner, id, kind, parent, 1L, false, payload))
            } else if (old.payload != payload || old.deleted || old.parentId != parent) {
                dao.putRecord(
                    old.copy(parentId = parent, revision = old.revision + 1L, deleted = false, payload = payload),
                )
            }
        }
    }

    /**
     * Records a sync error in meta and bumps its revision.
     */
    suspend fun error(message: String) = touch(message)
    /**
     * Clears the error and stamps the sync time.
     */
    suspend fun success() = touch(success = true)

    // Raises the stored revision of the owner's record, if it exists.
    private suspend fun bumpTarget(id: String) {
        // Used in rebuild whenever a field value on that record is added, changed or deleted;
        // missing records are ignored.
        dao.record(owner, id)?.let { dao.putRecord(it.copy(revision = it.revision + 1)) }
    }
}
