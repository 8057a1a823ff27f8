package ru.talsanor.cases.data

import org.json.JSONObject
import ru.talsanor.cases.domain.SyncOperation
import ru.talsanor.cases.domain.ValidationException

class LocalSyncStore(
    private val dao: LocalDao,
    private val owner: String,
    private val terminal: Set<String>
) {

    /**
     * Возвращает следующую готовую к отправке операцию из очереди. Перед первой попыткой
     * тело операции замораживается, чтобы повторная отправка шла с тем же запросом.
     */
    suspend fun next(): SyncOperation? {
        val meta = dao.syncMeta(owner) ?: return null
        // Nothing is sent before the first bootstrap.
        if (!meta.bootstrapped) return null
        val outbox = dao.outbox(owner); val byId = outbox.associateBy { it.operationId }
        // Only open conflicts block a row. Conflicts in other statuses are ignored.
        val conflicts = dao.conflicts(owner).filter { it.status in setOf("pending", "resolving") }
        return outbox
            .filter { it.status in setOf("pending", "frozen") }
            .firstNotNullOfOrNull { row ->
                val rowDependencies = SyncCodec.arrayStrings(row.dependenciesJson)
                // Операция ждёт, пока все её зависимости не придут в конечный статус.
                if (rowDependencies.any { byId[it]?.status !in terminal }) return@firstNotNullOfOrNull null
                // A row that is already frozen skips the conflict and deletion checks, so a retry
                // sends the exact same request.
                val alreadyFrozen = row.frozenJson != null
                // Запись с открытым конфликтом или с более ранней незавершённой операцией пока не отправляется.
                if (!alreadyFrozen && row.requestPath == null) {
                    if (conflicts.any { it.kind == row.kind && it.entityId == row.entityId }) return@firstNotNullOfOrNull null
                    // Operations on one entity go out strictly in sequence order.
                    if (outbox.any { it.sequence < row.sequence && it.kind == row.kind && it.entityId == row.entityId && it.status !in terminal }) return@firstNotNullOfOrNull null
                }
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
                if (!alreadyFrozen && row.requestPath == null && (shadow?.deleted == true || parentDeleted)) {
                    val body = JSONObject()
                        .put("code", "entity_deleted")
                        .put("message", "Запись или её дело удалены на сервере")
                        .put(
                            "current",
                            if (shadow != null) JSONObject(shadow.json)
                            else JSONObject().put("id", row.entityId).put("deleted", true).put("revision", 0)
                        )
                    // The row is rejected locally with a 409-shaped body. With no shadow, a
                    // tombstone with revision 0 stands in for the current entity.
                    reject(row, 409, body)
                    return@firstNotNullOfOrNull null
                }
                var frozen = row.frozenJson
                // A generation taken from meta is stored with the frozen row, so retries keep the
                // generation the body was built against.
                val expectedGeneration = row.expectedGeneration ?: meta.generation
                // Rows with a requestPath may be sent without any generation.
                if (row.requestPath == null && expectedGeneration == null) {
                    touch("Сначала необходимо получить версию сервера")
                    // This non-local return ends next() with null, so no later row is tried until
                    // a generation is known.
                    return null
                }
                if (frozen == null) {
                    val intent = JSONObject(row.intentJson)
                    val assignment = intent.optJSONObject("_initial_proceeding_assignment")
                    // The assignment is removed from intent so it never reaches values or patch.
                    // It is sent as its own field below.
                    intent.remove("_initial_proceeding_assignment")
                    if (assignment != null && !(row.kind == "case" && row.action == "create")) {
                        throw ValidationException("Исходное автоопределение допустимо только при создании дела")
                    }
                    val fields = JSONObject(row.baseFieldsJson)
                    var base = row.baseRevision
                    if (row.action != "create") {
                        if (shadow == null) {
                            touch("Сначала необходимо получить серверную запись")
                            return@firstNotNullOfOrNull null
                        }
                        // A base revision of 0 means none was recorded, so the shadow's revision
                        // is used.
                        if (base == 0L) base = shadow.revision
                        val current = JSONObject(shadow.json)
                        val currentFields = current.optJSONObject("field_revisions") ?: JSONObject()
                        val before = row.beforeJson?.let { JSONObject(it) } ?: JSONObject()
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
                        for (key in intent.keys()) {
                            if (!fields.has(key)) {
                                // A field the user saw unchanged takes the server's field
                                // revision, or 1 when field_revisions lacks it. Otherwise it takes
                                // 0. Example: before "A", current "A", revision 3 gives 3; current
                                // "B" gives 0.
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
                            // An acknowledged earlier operation may have advanced the field past
                            // what fields holds. For a case, proceeding_type also counts as
                            // changed when an earlier number change or initial assignment produced
                            // a "number_rule" assignment.
                            val revision = acked?.optJSONObject("field_revisions")?.optLong(key, 1L) ?: 0L
                            if (acked != null && revision > fields.optLong(key)) {
                                // The higher revision is used only if the value seen before
                                // editing matches the acknowledged value. Otherwise 0 is sent.
                                fields.put(key, if (SyncCodec.same(before.opt(key), acked.opt(key))) revision else 0L)
                            }
                        }
                    }
                    val request = JSONObject()
                        .put("operation_id", row.operationId)
                        .put("entity_id", row.entityId)
                        .put("base_revision", if (row.action == "create") 0L else base)
                        .put(
                            "base_field_revisions",
                            if (row.action != "delete" && row.action != "create") JSONObject().apply {
                                // Only keys being changed get a base field revision, and 0 means
                                // unknown.
                                for (key in intent.keys()) put(key, fields.optLong(key, 0L))
                            } else JSONObject()
                        )
                    if (row.action == "create") request.put("values", intent)
                    else if (row.action == "delete") request.put("values", JSONObject())
                    else request.put("patch", SyncCodec.patch(intent))
                    assignment?.let { request.put("initial_proceeding_assignment", it) }
                    frozen = request.toString()
                    // Обычная операция замораживается до первой попытки.
                    dao.putOperation(row.copy(frozenJson = frozen, status = "frozen", expectedGeneration = expectedGeneration))
                    touch()
                }
                // A parent id is sent only when creating child kinds. Only dependencies already
                // applied are passed on.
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

}
