/*
 * Saves a new case from a succeeded preview and records the import locally instead of queuing a
 * remote one. It rejects records that are not new, and previews of another kind, case or phase, or
 * without a remote id. It also rejects the guest-unbound generation, but compares neither the
 * current generation nor the URLs. After saveCase, GuestCourtStore ingests the preview response
 * for the saved case. An import request flagged local_only is then stored already in the succeeded
 * phase.
 */
package ru.talsanor.cases.data

import org.json.JSONObject
import ru.talsanor.cases.domain.CaseRecord
import ru.talsanor.cases.domain.CourtRequest
import ru.talsanor.cases.domain.FieldValueData
import ru.talsanor.cases.domain.ProceedingChoice
import ru.talsanor.cases.domain.ValidationException
import ru.talsanor.cases.domain.newId
import ru.talsanor.cases.domain.requireUuid

internal suspend fun LocalRepository.saveCaseWithLocalPreview(
    record: CaseRecord,
    owner: String,
    previewRequestId: String,
    customValues: Map<String, FieldValueData>,
    proceedingChoice: ProceedingChoice,
): CaseRecord {
    if (record.revision != 0L) {
        throw ValidationException("Автозаполнение применяется при создании дела")
    }

    val linkedEntity = dao.courtRequest(owner, requireUuid(previewRequestId))
    val preview = linkedEntity?.domain()
        ?: throw ValidationException("Получите сведения по ссылке ещё раз")

    val linkStillCurrent = preview.kind == "preview" &&
        preview.caseId == record.id &&
        preview.phase == "succeeded" &&
        preview.remoteId != null &&
        preview.generation != "guest-unbound"
    if (!linkStillCurrent) {
        throw ValidationException("Проверка ссылки изменилась")
    }

    val raw = JSONObject(preview.responseJson ?: "{}")
    val imported = saveCase(record, customValues, proceedingChoice)
    // Ingest runs after saveCase, so it receives the saved record rather than the incoming draft.
    GuestCourtStore(dao, owner, clock).ingest(imported, preview, raw, true)

    val id = newId()
    val at = nextCourtTime(owner)
    putCourt(
        owner,
        CourtRequest(
            id = id,
            caseId = record.id,
            kind = "import",
            generation = preview.generation,
            sourceUrl = record.sourceUrl.orEmpty(),
            bodyJson = JSONObject()
                .put("preview_id", preview.remoteId)
                .put("local_only", true)
                .toString(),
            phase = "succeeded",
            responseJson = raw.toString(),
            createdAtMillis = at,
            updatedAtMillis = at,
        ),
    )
    return imported
}
