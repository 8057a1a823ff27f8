package ru.talsanor.cases.data

import org.json.JSONObject
import ru.talsanor.cases.domain.HistoryChange
import ru.talsanor.cases.domain.HistoryEntry
import ru.talsanor.cases.domain.RemoteEntity
import ru.talsanor.cases.domain.ValidationException
import ru.talsanor.cases.domain.requireUuid

class LocalSyncStore(
    private val dao: LocalDao,
    private val clock: () -> Long,
    private val owner: String
) {
    // Applies one remote record: checks its owner and identifiers, stores its shadow copy,
    // refreshes pending conflicts and records the resulting history entry.
    private suspend fun putRemote(remote: RemoteEntity, history: Boolean) {
        val json = JSONObject(remote.json)
        val id = requireUuid(json.getString("id"))
        // A missing owner_id is accepted; only a different one is rejected.
        SyncCodec.text(json, "owner_id")?.let {
            if (it != owner) {
                throw ValidationException("Ответ относится к другому владельцу")
            }
        }
        if (remote.kind == "history") {
            importHistory(json)
            return
        }
        if (remote.kind == "edit_conflict") {
            importConflict(json)
            dao.putShadow(
                RemoteShadowEntity(owner, remote.kind, id, json.optLong("revision", 1L), false, json.toString())
            )
            return
        }
        // Unknown kinds are kept as shadows without identifier or revision checks, so later
        // versions can still read them.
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
        if (remote.kind == "profile" && id != owner) {
            throw ValidationException("Профиль относится к другому владельцу")
        }
        // The same identifier must not be reused for records of another kind
        if (dao.shadows(owner).any { it.id == id && SyncCodec.supported.contains(it.kind) && it.kind != remote.kind }) {
            throw ValidationException("Один идентификатор использован для разных видов записей; локальные данные сохранены")
        }
        val existing = dao.record(owner, id)
        if (existing != null && existing.kind != remote.kind) {
            throw ValidationException("Один идентификатор использован для разных видов записей; локальные данные сохранены")
        }
        if (remote.kind != "field_value" && dao.values(owner).any { it.id == id }) {
            throw ValidationException("Один идентификатор использован для разных видов записей; локальные данные сохранены")
        }
        // A missing revision becomes -1 and is rejected.
        val revision = json.optLong("revision", -1L)
        if (revision < 1L) {
            throw ValidationException("Некорректная версия серверной записи")
        }
        val previous = dao.shadow(owner, remote.kind, id)
        // A stale delivery with an older revision than the stored shadow is dropped silently
        // instead of overwriting newer data.
        if (previous != null && previous.revision > revision) {
            return
        }
        // Once a shadow is marked deleted, only further deleted revisions are accepted.
        if (previous != null && previous.deleted && !json.optBoolean("deleted")) {
            throw ValidationException("Удалённая запись не может появиться повторно")
        }
        // A replayed revision is a no-op, but only if its content matches what was stored for that
        // revision.
        if (previous != null && previous.revision == revision) {
            if (!SyncCodec.sameRevisionEntity(remote.kind, JSONObject(previous.json), json)) {
                throw ValidationException("Одна серверная версия содержит разные данные")
            }
            return
        }
        dao.putShadow(RemoteShadowEntity(owner, remote.kind, id, revision, json.optBoolean("deleted"), json.toString()))
        val pending = dao.conflicts(owner).filter {
            it.status == "pending" && it.kind == remote.kind && it.entityId == id
        }
        for (conflict in pending) {
            // Pending conflicts take the new server copy only where it differs from the local
            // side; their revision is bumped.
            if (!SyncCodec.same(JSONObject(conflict.currentJson), json)) {
                dao.putConflict(conflict.copy(remoteJson = json.toString(), revision = conflict.revision + 1L))
            }
        }
        // History is written only for updates to a known record; a first import or a deletion
        // leaves no entry.
        if (!history || !SyncCodec.supported.contains(remote.kind) || previous == null || json.optBoolean("deleted")) {
            return
        }
        val row = dao.record(owner, id)
        val before = runCatching { SyncCodec.fromWire(remote.kind, JSONObject(previous.json), row) }.getOrNull()
        val after = runCatching { SyncCodec.fromWire(remote.kind, json, row) }.getOrNull()
        // The history id depends only on kind, id and revision, so re-applying the same revision
        // finds the existing entry below and adds no duplicate.
        val historyId = stableId("change:" + remote.kind + ":" + id + ":" + revision)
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
        val caseId = when {
            remote.kind == "case" -> id
            remote.kind != "field_value" -> SyncCodec.text(json, "case_id")
            // A field value attached to a non-case record takes the case from that record's
            // parent, which stays null if the record is not stored locally.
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
}
