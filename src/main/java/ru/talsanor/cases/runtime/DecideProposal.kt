/*
 * Checks that a cached source proposal still has the version and hearing revision the caller saw,
 * then queues the decision for the proposal. A missing cache entry throws ValidationException; a
 * version or revision mismatch throws StaleRevisionException.
 */
package ru.talsanor.cases.runtime

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put
import ru.talsanor.cases.data.LocalRepository
import ru.talsanor.cases.domain.StaleRevisionException
import ru.talsanor.cases.domain.ValidationException
import ru.talsanor.cases.domain.newId
import ru.talsanor.cases.ui.ProposalChoice

suspend fun LocalRepository.decideProposal(
    id: String,
    version: Long,
    hearingRevision: Long,
    action: ProposalChoice,
) {
    val root = getRemoteEntity("source_proposal", id)
        ?.json
        ?.let { Json.parseToJsonElement(it) }
        ?.jsonObject
        ?: throw ValidationException("Предложение уже изменилось. Синхронизируйте данные и проверьте его заново.")
    // A missing or non-numeric version reads as null, which never equals version, so it also
    // counts as stale.
    if (root["version"]?.jsonPrimitive?.longOrNull != version) {
        throw StaleRevisionException("Предложение уже изменилось. Проверьте актуальную версию.")
    }
    if (root["base_revision"]?.jsonPrimitive?.longOrNull != hearingRevision) {
        throw StaleRevisionException("Предложение уже изменилось. Проверьте актуальную версию.")
    }
    queueAction(
        kind = "source_proposal",
        entityId = id,
        requestPath = "/v1/source-proposals/$id/decisions",
        bodyJson = buildJsonObject {
            put("operation_id", newId())
            // case_id and hearing_id are copied as JSON elements from the cached proposal; if
            // either is absent, !! throws NullPointerException.
            put("case_id", root["case_id"]!!)
            put("hearing_id", root["hearing_id"]!!)
            put("proposal_version", version)
            put("base_revision", hearingRevision)
            // The body carries the choice's key string, not its name.
            put("action", action.key)
        }.toString(),
    )
}
