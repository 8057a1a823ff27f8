package ru.talsanor.cases.runtime

import java.nio.ByteBuffer
import java.security.MessageDigest
import java.util.UUID
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put
import ru.talsanor.cases.domain.RemoteEntity
import ru.talsanor.cases.domain.requireUuid
import ru.talsanor.cases.network.ApiFailure

/**
 * One malformed item fails the whole batch. Missing fields throw ApiFailure 502, and id mismatches
 * throw IllegalArgumentException.
 */
internal fun decodeSyncEntities(
    value: JsonObject,
    changeFeed: Boolean = false,
): List<RemoteEntity> =
    (value["items"]?.jsonArray ?: throw ApiFailure(502, "invalid_sync_response")).map { element ->
        val envelope = element.jsonObject
        val kind = envelope["entity_kind"]?.jsonPrimitive?.content
            ?: throw ApiFailure(502, "invalid_sync_response")
        val entity = envelope["entity"]?.jsonObject
            ?: throw ApiFailure(502, "invalid_sync_response")
        val entityId = envelope["entity_id"]?.jsonPrimitive?.content
            ?: throw ApiFailure(502, "invalid_sync_response")
        requireUuid(entityId)
        // In the change feed these kinds are keyed by case, so entity_id must equal case_id. Each
        // becomes a local sync_notice.
        if (
            changeFeed &&
            kind in setOf("source_check", "source_link_reset", "source_review")
        ) {
            val caseId = entity["case_id"]?.jsonPrimitive?.content
            require(caseId == entityId)
            val feedSequence = envelope["seq"]?.jsonPrimitive?.longOrNull
                ?: throw ApiFailure(502, "invalid_sync_response")
            // A missing seq throws ApiFailure, and zero or negative throws
            // IllegalArgumentException.
            require(feedSequence > 0)
            // Deterministic notice id: SHA-256 of the feed position shaped as a version 4 UUID.
            val digest = MessageDigest.getInstance("SHA-256")
                .digest("local-feed-notice:$kind:$entityId:$feedSequence".toByteArray())
                .copyOf(16)
                .also {
                    // Sets the version nibble to 4.
                    it[6] = ((it[6].toInt() and 0x0f) or 0x40).toByte()
                    // Sets the variant bits to 10.
                    it[8] = ((it[8].toInt() and 0x3f) or 0x80).toByte()
                }
            // The first eight digest bytes become the high half, big-endian.
            val buffer = ByteBuffer.wrap(digest)
            val noticeId = UUID(buffer.long, buffer.long).toString()
            RemoteEntity(
                kind = "sync_notice",
                json = buildJsonObject {
                    // The same kind, entity and seq always give the same id.
                    put("id", noticeId)
                    put("revision", 1)
                    put("local_transport_cache", true)
                    put("source_envelope", envelope)
                }.toString(),
            )
        } else {
            val id = entity["id"]?.jsonPrimitive?.content
            // Without changeFeed, source kinds also take this path and need a matching id.
            require(id == entityId)
            RemoteEntity(kind, entity.toString())
        }
    }
