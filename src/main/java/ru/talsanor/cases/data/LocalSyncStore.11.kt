package ru.talsanor.cases.data

import android.content.Context
import org.json.JSONObject
import ru.talsanor.cases.domain.RemoteEntity
import ru.talsanor.cases.domain.ValidationException
import ru.talsanor.cases.domain.newId

class LocalSyncStore(context: Context) {
    private val dao = AppDatabase.get(context).dao()
    private val owner = Session.uid(context) ?: throw IllegalStateException("Нет аккаунта")

    /**
     * Any other status counts as pending.
     */
    private val terminal = setOf("succeeded", "discarded", "conflict")

    // Applies a server page: checks and rewrites the shadow copies on bootstrap, stores the server
    // items, turns pending operations into conflicts after a generation change and updates the sync meta.
    suspend fun apply(items: List<RemoteEntity>, cursor: String?, bootstrap: Boolean, generation: String?) {
        val meta = requireNotNull(dao.syncMeta(owner))
        // A generation counts as changed only on bootstrap and only when both the old and the new
        // value are known; a null on either side never triggers the conflict path.
        val generationChanged = bootstrap && generation != null && meta.generation != null && generation != meta.generation
        val old = if (bootstrap) dao.shadows(owner) else emptyList()
        if (bootstrap) {
            val incoming = items.filter { it.kind in SyncCodec.supported }.associateBy { it.kind to JSONObject(it.json).getString("id") }
            val opaqueOld = old.filter { shadow ->
                when {
                    shadow.kind !in SyncCodec.supported -> true
                    // Opaque shadows are unsupported kinds, or these three kinds with no local
                    // record. They survive bootstrap unless the server sent them, and are exempt
                    // from the missing-record check.
                    shadow.kind in setOf("enforcement", "enforcement_payment", "reminder_rule") -> dao.record(owner, shadow.id) == null
                    else -> false
                }
            }
            val opaqueKeys = opaqueOld.map { it.kind to it.id }.toSet()
            // A record deleted earlier must not come back alive through a snapshot.
            old.filter { it.deleted }.forEach { shadow ->
                incoming[shadow.kind to shadow.id]?.let { item ->
                    if (!JSONObject(item.json).optBoolean("deleted")) {
                        throw ValidationException("Сервер вернул ранее удалённую запись. Нужна отдельная проверка восстановления")
                    }
                }
            }
            if (!generationChanged) {
                val missing = old.firstOrNull { shadow ->
                    shadow.kind in SyncCodec.supported && !shadow.deleted &&
                        (shadow.kind to shadow.id) !in incoming && (shadow.kind to shadow.id) !in opaqueKeys
                }
                // Both checks throw before clearShadows, so a rejected snapshot leaves shadows,
                // records and meta untouched.
                if (missing != null) throw ValidationException("Полный серверный снимок не содержит прежнюю запись и её удаление")
            }
            dao.clearShadows(owner)
            // Tombstones the server did not echo are kept so a later snapshot still cannot revive
            // them.
            old.filter { it.deleted && (it.kind to it.id) !in incoming }.forEach { dao.putShadow(it) }
            opaqueOld.filter { (it.kind to it.id) !in incoming }.forEach { dao.putShadow(it) }
            if (generationChanged) {
                val queued = dao.outbox(owner)
                val absent = old.filter { shadow ->
                    shadow.kind in SyncCodec.supported && !shadow.deleted &&
                        (shadow.kind to shadow.id) !in incoming &&
                        queued.none { op -> op.kind == shadow.kind && op.entityId == shadow.id && op.status !in terminal }
                }
                // Live shadows the restored server lost, with no open operation, are queued again
                // as "create". field_value resends its shadow JSON; other kinds need a local
                // record and are skipped without one.
                absent.forEach { shadow ->
                    val shadowJson = JSONObject(shadow.json)
                    val record = dao.record(owner, shadow.id)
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
        if (generationChanged) {
            // Every non-terminal operation becomes a conflict, with one conflict row per kind and
            // entity pair.
            val pending = dao.outbox(owner).filter { it.status !in terminal }
            pending.groupBy { it.kind to it.entityId }.forEach { (entityKey, rows) ->
                val first = rows.last()
                val intent = JSONObject()
                // Intent merges rows without requestPath in outbox order, so a later row
                // overwrites the same key.
                rows.filter { it.requestPath == null }.forEach { row ->
                    JSONObject(row.intentJson).keys().forEach { intent.put(it, JSONObject(row.intentJson).get(it)) }
                }
                val shadow = dao.shadow(owner, entityKey.first, entityKey.second)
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
                // With no shadow, a placeholder at revision 0 marks the missing snapshot.
                val shadowJson = shadow?.let { JSONObject(it.json) } ?: JSONObject().put("id", entityKey.second).put("revision", 0).put("_missing_snapshot", true)
                // Маркер: ни одна операция не несёт локального намерения (у всех есть requestPath).
                if (rows.all { it.requestPath != null }) shadowJson.put("_action_only", true)
                rows.forEach { row ->
                    val error = JSONObject().put("code", "generation_changed")
                    dao.putOperation(row.copy(status = "conflict", error = error.toString()))
                }
                val existing = dao.conflict(owner, first.operationId)
                // The conflict revision continues from an existing one for this operation,
                // starting at 1.
                dao.putConflict(SyncConflictEntity(
                    owner, first.operationId, null, entityKey.first, entityKey.second,
                    caseId(entityKey.first, entityKey.second, first.parentId), "generation_changed",
                    "Сервер восстановлен из другой версии. Исход отправленных изменений неизвестен; выберите нужные данные",
                    JSONObject().put("values", intent).put("delete", first.action == "delete").toString(),
                    shadowJson.toString(), (existing?.revision ?: 0L) + 1
                ))
            }
        }
        rebuild()
        val latest = requireNotNull(dao.syncMeta(owner))
        // A null cursor or generation keeps the stored value; bootstrapped never reverts to false.
        dao.putSyncMeta(latest.copy(cursor = cursor ?: latest.cursor, bootstrapped = bootstrap || latest.bootstrapped, lastError = null, revision = latest.revision + 1, generation = generation ?: latest.generation))
    }

}
