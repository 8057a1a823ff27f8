/*
 * Validates an accept or keep decision against locally cached server JSON and the current
 * snapshot, and only then queues a decision request. The checks read the cached
 * source_case_details entity, the cached case entity and the first snapshot emission. Any missing
 * piece or mismatch throws StaleRevisionException and queues nothing.
 */
package ru.talsanor.cases.runtime

import kotlinx.coroutines.flow.first
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put
import ru.talsanor.cases.data.LocalRepository
import ru.talsanor.cases.data.guestSourceBound
import ru.talsanor.cases.domain.LocalSyncState
import ru.talsanor.cases.domain.StaleRevisionException
import ru.talsanor.cases.domain.newId
import ru.talsanor.cases.domain.requireUuid
import ru.talsanor.cases.domain.syncStateFor

/** Queues an accept or keep decision on a case's pending source-details proposal once it is confirmed current. */
suspend fun LocalRepository.decideCaseSourceReview(
    action: String,
    id: String,
    caseId: String,
    baseRevision: Long,
) {
    // Only these two actions are accepted; any other value throws IllegalArgumentException before
    // any lookup.
    require(action in setOf("accept", "keep"))
    id.requireUuid()
    caseId.requireUuid()
    // No cached details means the proposal cannot be checked, so the user is told to sync first.
    val root = getRemoteEntity("source_case_details", caseId)
        ?.json
        ?.let { Json.parseToJsonElement(it) }
        ?.jsonObject
        ?: throw StaleRevisionException("Сведения уже изменились. Синхронизируйте дело")
    // The proposal is nested under source_check.case_details_proposal; a missing or non-object
    // value at either level counts as stale.
    val proposal = (root["source_check"] as? JsonObject)?.get("case_details_proposal") as? JsonObject
        ?: throw StaleRevisionException()
    val snapshot = snapshots.first()
    // A deleted case is treated as absent.
    val current = snapshot.cases.firstOrNull { it.id == caseId && !it.deleted }
        ?: throw StaleRevisionException()
    val server = getRemoteEntity("case", caseId)?.json?.let { Json.parseToJsonElement(it) }?.jsonObject
        ?: throw StaleRevisionException()
    // A missing source_url becomes an empty string, so it can match only through guestSourceBound.
    val proposalSource = proposal["source_url"]?.jsonPrimitive?.content ?: ""
    // A case with no sourceUrl never matches, because let yields null and null == true is false.
    val sourceMatches = current.sourceUrl?.let {
        it == proposalSource ||
            guestSourceBound(it, proposalSource, current.number)
    } == true
    // One baseRevision must equal both the proposal's base and the cached server revision, and the
    // case must be SYNCED, so local edits that have not synced block the decision; for example, 7
    // passes only if both read 7.
    val exactMatch = proposal["id"]?.jsonPrimitive?.content == id &&
        proposal["status"]?.jsonPrimitive?.content == "pending" &&
        proposal["base_revision"]?.jsonPrimitive?.longOrNull == baseRevision &&
        server["revision"]?.jsonPrimitive?.longOrNull == baseRevision &&
        snapshot.syncStateFor("case", caseId) == LocalSyncState.SYNCED &&
        sourceMatches &&
        proposal["owner_id"]?.jsonPrimitive?.content == snapshot.ownerId
    if (!exactMatch) throw StaleRevisionException()
    queueAction(
        kind = "case",
        entityId = caseId,
        requestPath = "/v1/cases/$caseId/source-details/decisions",
        bodyJson = buildJsonObject {
            // Each call gets a new operation id, so every call queues a separate operation.
            put("operation_id", newId())
            put("proposal_id", id)
            put("base_revision", baseRevision)
            put("action", action)
        }.toString(),
    )
}
