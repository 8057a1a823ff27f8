package ru.talsanor.cases.data

import org.json.JSONObject
import ru.talsanor.cases.domain.HistoryChange
import ru.talsanor.cases.domain.HistoryEntry
import ru.talsanor.cases.domain.requireUuid

class LocalSyncStore(private val dao: LocalDao, private val owner: String) {

    // Derives a deterministic UUID from the owner and the given value (SHA-256, UUID version/variant bits set).
    private fun stableId(value: String): String {
        val hash = java.security.MessageDigest.getInstance("SHA-256")
            .digest("$owner:$value".toByteArray(java.nio.charset.StandardCharsets.UTF_8))
        // Keeps the first 16 of the 32 hash bytes; the same owner and value always give the same
        // UUID.
        val bytes = java.util.Arrays.copyOf(hash, 16).also {
            // Sets version 4 here and the RFC 4122 variant on byte 8, so the result parses as a
            // standard UUID.
            it[6] = ((it[6].toInt() and 0x0f) or 0x40).toByte()
            it[8] = ((it[8].toInt() and 0x3f) or 0x80).toByte()
        }
        val buffer = java.nio.ByteBuffer.wrap(bytes)
        return java.util.UUID(buffer.long, buffer.long).toString()
    }

    // Imports one history record received from the server, skipping records already known locally.
    private suspend fun importHistory(json: JSONObject) {
        val historyId = json.getString("id")
        // A server history id that is already stored is skipped, so importing it again adds
        // nothing.
        if (dao.history(owner).any { it.id == historyId }) return
        val entityKind = json.getString("entity_kind")
        val entityId = json.getString("entity_id").requireUuid()
        // A record without an "after" object is not imported.
        val afterWire = json.optJSONObject("after") ?: return
        val revision = afterWire.optLong("revision", 1)
        val operationId = SyncCodec.text(json, "operation_id")
        // The same operation already recorded for this entity locally is not added twice.
        if (operationId != null && dao.history(owner).any {
                it.entityKind == entityKind && it.entityId == entityId && it.operationId == operationId
            }
        ) return
        // Drops the entry stored under this entity and revision's derived id, so the server record
        // replaces it.
        dao.deleteHistory(owner, stableId("change:$entityKind:$entityId:$revision"))
        val beforeWire = json.optJSONObject("before")
        val row = dao.record(owner, entityId)
        val source = afterWire.optJSONObject("source_update")?.takeIf {
            it.optString("mode") == "auto" && entityKind in setOf("case", "hearing", "case_event")
        }
        val changes = if (entityKind in SyncCodec.supported && entityKind != "field_value" && !afterWire.optBoolean("deleted")) {
            // If decoding fails, no field changes are listed, but the entry is still stored.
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
        // The server time is in seconds; it is stored in milliseconds, so 1700000000 becomes
        // 1700000000000.
        val entry = HistoryEntry(
            id = historyId,
            owner = owner,
            entityKind = entityKind,
            entityId = entityId,
            caseId = SyncCodec.text(json, "case_id"),
            revision = revision,
            at = json.getLong("at") * 1000,
            operationId = operationId ?: stableId("history:$historyId"),
            summary = when {
                source != null -> "Автоматически обновлено с сайта суда"
                afterWire.optBoolean("deleted") -> "Удалено на сервере"
                else -> "Изменение на сервере"
            },
            changes = changes + listOfNotNull(sourceChange) + HistoryChange("remote_change", "Синхронизация", null, "Получено с сервера")
        )
        dao.insertHistory(RecordCodec.history(entry))
    }

}
