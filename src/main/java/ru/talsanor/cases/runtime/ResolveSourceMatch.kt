package ru.talsanor.cases.runtime

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put

import ru.talsanor.cases.data.LocalRepository
import ru.talsanor.cases.domain.newId
import ru.talsanor.cases.domain.StaleRevisionException
import ru.talsanor.cases.domain.ValidationException

/**
 * Ставит в очередь решение по конфликту источника.
 *
 * Решение уходит на `/v1/source-conflicts/{id}/decisions` с полем `action`.
 * Для `match` обязаны быть указаны `hearing_id` и `base_revision`.
 *
 * Перед применением проверяем локальный snapshot:
 *  - конфликт ещё open;
 *  - revision совпадает и конфликт относится к тому же case;
 *  - для `match` candidate hearing существует и его revision совпадает.
 *
 * Если snapshot устарел, бросает [StaleRevisionException].
 */
suspend fun LocalRepository.resolveSourceMatch(
    action: String,
    id: String,
    revision: Long,
    caseId: String,
    hearingId: String?,
    hearingRevision: Long?,
) {
    // Any other action fails with IllegalArgumentException before the local snapshot is read.
    require(action in setOf("create_new", "match", "ignore"))
    val entity = getRemoteEntity("source_conflict", id)
    val root = entity?.json?.let { Json.parseToJsonElement(it).jsonObject }
        ?: throw StaleRevisionException("Предложение уже изменилось; обновите сведения.")
    // A missing or non-numeric revision reads as null, never equals the given revision, and so
    // counts as stale.
    if (root["revision"]?.jsonPrimitive?.longOrNull != revision ||
        root["case_id"]?.jsonPrimitive?.content != caseId ||
        root["status"]?.jsonPrimitive?.content != "open"
    ) {
        throw StaleRevisionException()
    }
    // Кроме `ignore`, допускаются только конфликты по заседанию
    // с причиной `identity` или `owner_manual_mode`.
    if (action != "ignore") {
        val reason = root["reason"]?.jsonPrimitive?.content
        if (reason != "identity" && reason != "owner_manual_mode" ||
            root["observation"]?.jsonObject?.get("kind")?.jsonPrimitive?.content != "hearing"
        ) {
            throw ValidationException("Эти сведения требуют отдельной проверки источника; автоматически добавлять их нельзя.")
        }
    }
    if (action == "match") {
        // The candidate is chosen by hearing_id. Its stored revision must equal hearingRevision,
        // so a candidate that changed since the caller read it counts as stale.
        val target = root["candidates"]!!.jsonArray.map { it.jsonObject }
            .firstOrNull { it["hearing_id"]?.jsonPrimitive?.content == hearingId }
        if (target == null ||
            target["revision"]?.jsonPrimitive?.longOrNull != hearingRevision
        ) {
            throw StaleRevisionException()
        }
    }
    val body = buildJsonObject {
        // Each call gets a new operation_id, so queuing the same decision twice gives two separate
        // operations.
        put("operation_id", newId())
        put("case_id", caseId)
        put("conflict_revision", revision)
        put("action", action)
        if (action == "match") {
            // Only match sends the hearing and its revision, as base_revision. These are the
            // values checked against the candidate above.
            put("hearing_id", requireNotNull(hearingId))
            put("base_revision", requireNotNull(hearingRevision))
        }
    }.toString()
    queueAction("source_conflict", id, "/v1/source-conflicts/$id/decisions", body)
}
