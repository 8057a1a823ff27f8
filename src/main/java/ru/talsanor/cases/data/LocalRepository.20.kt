package ru.talsanor.cases.data

import androidx.room.withTransaction
import org.json.JSONObject
import ru.talsanor.cases.domain.CourtRequest
import ru.talsanor.cases.domain.ValidationException
import ru.talsanor.cases.domain.newId
import ru.talsanor.cases.domain.requireUuid

class LocalRepository private constructor(
    private val database: LocalDatabase,
    private val dao: LocalDao,
    private val syncStore: LocalSyncStore?,
    private val providers: List<LegalProvider> = emptyList(),
    initialOutcomeHash: String? = null,
) : AutoCloseable {

    suspend fun queueCourtPreview(caseId: String, url: String, draftJson: String?): String {
        val owner = currentOwner()
        requireUuid(caseId)
        val source = url.trim()
        if (source.isBlank() || source.length > 3000) throw ValidationException("Укажите ссылку на карточку суда")
        // Input is checked before the transaction opens, so invalid input writes nothing.
        // pendingChanged runs after commit even when an existing id is returned.
        return database.withTransaction {
            // Without a sync store requests are not bound to a server generation.
            val generation = if (syncStore == null) "guest-unbound" else courtGeneration(owner)
            // An open request for the same case and source is reused instead of queuing a new one.
            dao.courtRequests(owner).lastOrNull {
                // Matching also requires the same kind, so a preview and a refresh for one source
                // never reuse each other.
                it.caseId == caseId && it.kind == "preview" && it.sourceUrl == source &&
                    it.phase in setOf("pending", "accepted") && (syncStore == null || it.generation == generation)
            }?.let { return@withTransaction it.id }
            val id = newId()
            // operation_id is the request's own id.
            val payload = JSONObject().put("operation_id", id).put("source_url", source).toString()
            val now = nextCourtTime(owner)
            putCourt(owner, CourtRequest(id, caseId, "preview", generation, source, payload, createdAt = now, updatedAt = now, previewDraftJson = draftJson))
            id
        }.also { pendingChanged() }
    }

    suspend fun queueCourtRefresh(caseId: String): String {
        val owner = currentOwner()
        return database.withTransaction {
            val case = RecordCodec.case(live(owner, caseId, "case"))
            // Refresh uses the URL stored on the case and fails if there is none.
            val url = case.sourceUrl ?: throw ValidationException("Сначала укажите ссылку в карточке дела")
            // Without a sync store requests are not bound to a server generation.
            val generation = if (syncStore == null) "guest-unbound" else courtGeneration(owner)
            // An open request for the same case and source is reused instead of queuing a new one.
            dao.courtRequests(owner).lastOrNull {
                it.caseId == caseId && it.kind == "refresh" && it.sourceUrl == url &&
                    it.phase in setOf("pending", "accepted") && (syncStore == null || it.generation == generation)
            }?.let { return@withTransaction it.id }
            val id = newId()
            val payload = JSONObject().put("operation_id", id)
                .also { if (syncStore == null) it.put("source_url", url) }.toString()
            val now = nextCourtTime(owner)
            putCourt(owner, CourtRequest(id, caseId, "refresh", generation, url, payload, createdAt = now, updatedAt = now))
            id
        }.also { pendingChanged() }
    }

}
