/*
 * Queues a lock or unlock of one hearing field after checking it against the locally stored
 * hearing snapshot, so a stale revision is rejected before anything is queued.
 */
package ru.talsanor.cases.runtime

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

import ru.talsanor.cases.data.LocalRepository
import ru.talsanor.cases.domain.newId
import ru.talsanor.cases.domain.StaleRevisionException
import ru.talsanor.cases.domain.ValidationException

suspend fun LocalRepository.setHearingLock(
    path: String,
    hearingId: String,
    revision: Long,
    locked: Boolean,
) {
    // Only these four field paths may be locked; any other value throws IllegalArgumentException.
    require(path in setOf("schedule", "status", "place", "result_text"))
    val entity = getRemoteEntity("hearing", hearingId)
    val root = entity?.json?.let { Json.parseToJsonElement(it).jsonObject }
        ?: throw ValidationException("Заседание ещё не получено из кабинета")
    // A missing or non-numeric revision also counts as a mismatch, because null never equals a
    // Long.
    if (root["revision"]?.jsonPrimitive?.longOrNull != revision) {
        throw StaleRevisionException()
    }
    val body = buildJsonObject {
        put("operation_id", newId())
        put("base_revision", revision)
        // The paths array always holds exactly the one requested path.
        putJsonArray("paths") { add(path) }
        put("locked", locked)
    }.toString()
    queueAction("hearing", hearingId, "/v1/hearings/$hearingId/locks", body)
}
