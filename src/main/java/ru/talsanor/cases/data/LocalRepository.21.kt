package ru.talsanor.cases.data

import androidx.room.withTransaction
import ru.talsanor.cases.domain.CaseRecord
import ru.talsanor.cases.domain.CourtRequest
import ru.talsanor.cases.domain.FieldValueData
import ru.talsanor.cases.domain.ProceedingChoice
import ru.talsanor.cases.domain.ValidationException
import ru.talsanor.cases.domain.requireUuid

class LocalRepository(
    private val database: LocalDatabase,
    private val dao: LocalDao,
    private val clock: () -> Long,
    private val syncStore: LocalSyncStore?,
) : AutoCloseable {

    suspend fun saveCaseWithCourtPreview(
        record: CaseRecord,
        customValues: Map<String, FieldValueData>,
        previewRequestId: String,
        proceedingChoice: ProceedingChoice,
    ): CaseRecord {
        val owner = currentOwner()
        if (syncStore == null) {
            return database.withTransaction {
                saveCaseWithCourtPreviewLocal(
                    value = record,
                    owner = owner,
                    requestId = previewRequestId,
                    customValues = customValues,
                    proceedingChoice = proceedingChoice,
                )
            }
        }
        // pendingChanged runs only after the transaction commits; a failed save skips it.
        return database.withTransaction {
            saveCaseWithCourtPreviewSynced(
                value = record,
                owner = owner,
                requestId = previewRequestId,
                customValues = customValues,
                proceedingChoice = proceedingChoice,
            )
        }.also { pendingChanged() }
    }

    suspend fun updateCourtRequest(request: CourtRequest) {
        val owner = currentOwner()
        database.withTransaction {
            val current = dao.courtRequest(owner, request.id)
                ?: throw ValidationException("Запрос не найден в этом аккаунте")
            // Consumed requests are left unchanged without an error.
            if (current.phase == "consumed") return@withTransaction
            // These fields are fixed once stored; only the others may change.
            if (current.caseId != request.caseId ||
                current.kind != request.kind ||
                current.generation != request.generation ||
                current.sourceUrl != request.sourceUrl ||
                current.bodyJson != request.bodyJson
            ) {
                throw ValidationException("Содержимое запроса уже зафиксировано")
            }
            // A recorded remote id can't be replaced or cleared.
            if (current.remoteId != null && current.remoteId != request.remoteId) {
                throw ValidationException("Сервер подтвердил другой запрос")
            }
            // The timestamp always moves forward even if the clock runs behind: stored 1000 and
            // clock 990 give 1001. draftJson keeps the stored value, so callers cannot replace it
            // here.
            putCourt(
                owner = owner,
                value = request.copy(
                    updatedAtMillis = maxOf(clock(), current.updatedAtMillis + 1),
                    draftJson = current.draftJson,
                ),
            )
        }
    }

    suspend fun bindGuestCourtGeneration(id: String, generation: String): CourtRequest {
        val owner = currentOwner()
        // Guest binding applies only without a sync store.
        if (syncStore != null) throw ValidationException("Это запрос аккаунта")
        requireUuid(generation)
        return database.withTransaction {
            val current = dao.courtRequest(owner, requireUuid(id))
                ?: throw ValidationException("Запрос не найден")
            // Only a pending, unsent guest request can receive a generation.
            if (current.generation != "guest-unbound" ||
                current.phase != "pending" ||
                current.remoteId != null
            ) {
                // The stored request comes back unchanged, so repeating a bind returns the first
                // generation.
                return@withTransaction current.domain()
            }
            val bound = current.copy(generation = generation)
            dao.putCourtRequest(bound)
            bound.domain()
        }
    }
}
