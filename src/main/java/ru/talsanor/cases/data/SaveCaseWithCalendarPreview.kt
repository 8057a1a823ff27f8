/*
 * Saves a new case built from a succeeded link preview and, when the preview response carries a
 * calendar import id, queues an import court request for it. Before anything is written, the
 * stored preview request must still match the record in kind, case, phase and remote id. It must
 * also match the owner's current court generation and the case's source URL, or a
 * ValidationException is thrown. The case is saved first through saveCase, and the import request
 * is stored only afterwards, reusing the preview's generation.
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

internal suspend fun LocalRepository.saveCaseWithCalendarPreview(
    record: CaseRecord,
    owner: String,
    previewRequestId: String,
    customValues: Map<String, FieldValueData>,
    proceedingChoice: ProceedingChoice,
): CaseRecord {
    // Only records that have never been saved (revision 0) may be autofilled; editing an existing
    // case is rejected.
    if (record.revision != 0L) {
        throw ValidationException("Автозаполнение применяется при создании дела")
    }

    val linkedEntity = dao.courtRequest(owner, requireUuid(previewRequestId))
    val preview = linkedEntity?.domain()
        ?: throw ValidationException("Получите сведения по ссылке ещё раз")
    val linkStillCurrent = preview.kind == "preview" &&
        preview.caseId == record.id &&
        preview.phase == "succeeded" &&
        preview.remoteId != null
    if (!linkStillCurrent) {
        throw ValidationException("Проверка ссылки изменилась. Получите актуальные сведения")
    }
    // A generation change since the preview was taken marks the result as stale, even though the
    // request itself still reads as succeeded.
    if (preview.generation != courtGeneration(owner)) {
        throw ValidationException("Проверка ссылки изменилась. Получите актуальные сведения")
    }
    // A null response parses as an empty object, so the later optString lookups find no keys and
    // the import step is skipped.
    val raw = JSONObject(preview.responseJson ?: "{}")
    // The case URL may match either the URL that was checked or the one echoed in the response. A
    // missing source_url adds nothing.
    val previewUrls = setOfNotNull(preview.sourceUrl, raw.optString("source_url").takeIf(String::isNotBlank))
    if (record.sourceUrl !in previewUrls) {
        throw ValidationException("Ссылка изменилась после проверки")
    }

    val imported = saveCase(record, customValues, proceedingChoice)
    val importId = raw.optString("calendar_import_id")
    // Without an import id the case is still saved, but no import request is queued.
    if (importId.isBlank()) return imported

    val id = newId()
    val requestJson = JSONObject()
        .put("operation_id", id)
        .put("preview_id", preview.remoteId)
        .put("create_new_hearings", true)
        .toString()
    // One timestamp serves as both creation and update time of the new request.
    val at = nextCourtTime(owner)
    putCourt(
        owner,
        CourtRequest(
        id = id,
        caseId = record.id,
        kind = "import",
        generation = preview.generation,
        sourceUrl = record.sourceUrl.orEmpty(),
        bodyJson = requestJson,
        createdAtMillis = at,
        updatedAtMillis = at,
        ),
    )
    return imported
}
