package ru.talsanor.cases.data

import android.content.Context
import androidx.room.withTransaction
import org.json.JSONObject
import ru.talsanor.cases.domain.CourtRequest
import ru.talsanor.cases.domain.ValidationException
import ru.talsanor.cases.domain.requireUuid

class LocalRepository(
    context: Context,
    private val server: ServerRepository? = null,
    private val clock: () -> Long = { System.currentTimeMillis() },
) : AutoCloseable {
    suspend fun decideGuestCourtReview(
        id: String,
        version: Long,
        action: String,
        targetId: String? = null,
        targetRevision: Long? = null,
    ) {
        val owner = currentOwner()
        // Guest review decisions are only taken locally, without a linked account.
        if (syncStore != null) {
            throw ValidationException("Это локальное решение без аккаунта")
        }
        database.withTransaction {
            GuestCourtStore(dao, owner, clock).decide(
                id,
                version,
                action,
                targetId,
                targetRevision,
            )
        }
    }

    suspend fun saveCourtDraft(caseId: String, requestId: String, draftJson: String): Boolean {
        val owner = currentOwner()
        requireUuid(caseId)
        requireUuid(requestId)
        // The limit counts UTF-16 chars (256 × 1024), not bytes.
        if (draftJson.length > 262144) {
            throw ValidationException("Черновик слишком большой")
        }
        // The checks and the write share one transaction, so a request cannot change between them.
        // A mismatch returns false instead of throwing.
        return database.withTransaction {
            val current = dao.courtRequest(owner, requestId) ?: return@withTransaction false
            if (current.caseId != caseId ||
                current.kind != "preview" ||
                current.phase == "consumed") {
                return@withTransaction false
            }
            val latest =
                dao.courtRequests(owner).lastOrNull {
                    it.caseId == caseId && it.kind == "preview"
                }
                    ?: return@withTransaction false
            // Only the newest preview request of this case takes drafts, so a draft from an older
            // preview is refused rather than overwriting stale data.
            if (latest.id != requestId) return@withTransaction false
            // Malformed draft JSON throws here, inside the transaction, before anything is
            // written.
            val requestedSource = JSONObject(draftJson).optString("source").trim()
            val canonicalSource =
                current.responseJson?.let {
                    JSONObject(it).optString("source_url")
                }
            // The draft's "source" must equal the stored source URL or the "source_url" of the
            // stored response; a response without that key can still match through the stored URL.
            if (requestedSource !in setOf(current.sourceUrl, canonicalSource)) return@withTransaction false
            // An unchanged draft is not written again.
            if (current.draftJson != draftJson) {
                dao.putCourtRequest(
                    current.copy(
                        draftJson = draftJson,
                    ),
                )
            }
            true
        }
    }

    internal suspend fun courtGeneration(owner: String): String {
        val sync = dao.syncMeta(owner)
        if (sync?.bootstrapped != true || sync.generation == null) {
            throw ValidationException("Сначала завершите синхронизацию с кабинетом")
        }
        return sync.generation
    }

    internal suspend fun putCourt(owner: String, value: CourtRequest) {
        dao.putCourtRequest(
            CourtRequestEntity(
                owner,
                value.id,
                value.caseId,
                value.kind,
                value.generation,
                value.sourceUrl,
                value.bodyJson,
                value.phase,
                value.remoteId,
                value.responseJson,
                value.error,
                value.createdAtMillis,
                value.updatedAtMillis,
                value.draftJson,
            ),
        )
    }

}
