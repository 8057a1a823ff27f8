/*
 * Pulls server state into the local repository and pushes queued local operations, one
 * synchronization at a time behind a mutex. A run bootstraps when the repository asks for it,
 * pulls the change feed, sends at most 200 frozen operations with an acknowledgement after each,
 * pulls again, then refreshes history, review collections and per-case source details.
 * decodeSyncEntities turns feed envelopes into RemoteEntity rows and rewrites source-related feed
 * events into locally keyed sync_notice rows. refreshCaseDetails later reads those notices to
 * decide which cases to refetch. A 410 during the first pull drops the cursor and rebuilds from a
 * fresh bootstrap.
 */
package ru.talsanor.cases.runtime

import java.net.URLEncoder
import java.nio.ByteBuffer
import java.security.MessageDigest
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.add
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import ru.talsanor.cases.auth.MobileSessions
import ru.talsanor.cases.data.LocalRepository
import ru.talsanor.cases.domain.RemoteEntity
import ru.talsanor.cases.domain.SyncOperation
import ru.talsanor.cases.domain.SyncOperationResult
import ru.talsanor.cases.domain.requireUuid
import ru.talsanor.cases.network.ApiFailure
import ru.talsanor.cases.network.safeNetworkMessage

/**
 * Each envelope needs entity_kind, entity and entity_id, else ApiFailure 502; the entity's own id
 * must equal entity_id, else require throws IllegalArgumentException.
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
        // Only in change-feed mode are these three kinds rewritten; in bootstrap pages they take
        // the plain branch and must carry a matching id.
        if (
            changeFeed &&
            kind in setOf("source_check", "source_link_reset", "source_review")
        ) {
            val caseId = entity["case_id"]?.jsonPrimitive?.content
            // For these events the case id stands in for the entity's id.
            require(caseId == entityId)
            val feedSequence = envelope["seq"]?.jsonPrimitive?.longOrNull
                ?: throw ApiFailure(502, "invalid_sync_response")
            // A missing seq is a 502; a zero or negative one fails require.
            require(feedSequence > 0)
            // Deterministic notice id: SHA-256 of the feed position shaped as a version 4 UUID.
            val digest = MessageDigest.getInstance("SHA-256")
                .digest("local-feed-notice:$kind:$entityId:$feedSequence".toByteArray())
                .copyOf(16)
                .also {
                    // Byte 6 keeps its low four bits and gets the high nibble 0100; byte 8 keeps
                    // its low six bits and gets top bits 10.
                    it[6] = ((it[6].toInt() and 0x0f) or 0x40).toByte()
                    it[8] = ((it[8].toInt() and 0x3f) or 0x80).toByte()
                }
            val buffer = ByteBuffer.wrap(digest)
            // Two big-endian 8-byte reads give the high and low halves, so the same kind, entity
            // id and seq always produce the same notice id.
            val noticeId = UUID(buffer.long, buffer.long).toString()
            RemoteEntity(
                kind = "sync_notice",
                json = buildJsonObject {
                    put("id", noticeId)
                    put("revision", 1)
                    put("local_transport_cache", true)
                    // The whole envelope is kept so refreshCaseDetails can read entity_kind,
                    // entity_id and seq from it.
                    put("source_envelope", envelope)
                }.toString(),
            )
        } else {
            val id = entity["id"]?.jsonPrimitive?.content
            require(id == entityId)
            RemoteEntity(kind, entity.toString())
        }
    }

/** Extension form of [decodeSyncEntities], as SyncCoordinator calls it. */
@JvmName("decodeSyncEntitiesExtension")
internal fun JsonObject.decodeSyncEntities(changeFeed: Boolean = false): List<RemoteEntity> = decodeSyncEntities(this, changeFeed)

/**
 * Every request goes through sessions with origin and ownerId; ownerId also limits which cases get
 * their source details refreshed.
 */
class SyncCoordinator(
    private val origin: String,
    private val ownerId: String,
    private val repository: LocalRepository,
    private val sessions: MobileSessions,
) {
    // Serializes synchronize calls, so two runs never interleave cursor updates or operation
    // sends.
    private val mutex = Mutex()
    @Suppress("TooGenericExceptionCaught")
    suspend fun synchronize(refreshCaseId: String? = null): Boolean = mutex.withLock {
        // Validated before the try, so a bad id throws without markSyncError being called.
        refreshCaseId?.let(::requireUuid)
        try {
            repository.initialize()
            if (repository.needsBootstrap()) bootstrap()
            try {
                pullChanges()
            } catch (failure: ApiFailure) {
                // The server no longer knows our cursor: rebuild from a fresh snapshot.
                if (failure.status == 410) {
                    // The 410 retry covers only this first pull; a 410 from sends or the later
                    // pull goes to markSyncError and is rethrown.
                    repository.invalidateSyncCursor()
                    bootstrap()
                    pullChanges()
                } else {
                    throw failure
                }
            }
            // At most 200 operations per run; the rest wait for the next call, and a null from
            // freezeNextOperation ends the loop early.
            for (attempt in 0 until 200) {
                val operation = repository.freezeNextOperation() ?: break
                val result = send(operation)
                // 5xx and 429 end the run before acknowledgement; any other status, including 4xx,
                // is acknowledged as the operation's outcome.
                if (result.status in 500..599 || result.status == 429) {
                    throw ApiFailure(result.status, "sync_temporarily_unavailable")
                }
                repository.acknowledgeSync(result)
            }
            // A second pull after sending brings in whatever the feed holds past the first pull's
            // cursor.
            pullChanges()
            refreshHistory()
            refreshReview(refreshCaseId)
            repository.markSyncSuccess()
        } catch (failure: CancellationException) {
            throw failure
        } catch (failure: Exception) {
            // Any other exception is recorded and rethrown, so the method only ever returns true.
            repository.markSyncError(failure.safeNetworkMessage())
            throw failure
        }
        true
    }

    private suspend fun call(
        method: String,
        path: String,
        body: JsonObject? = null,
        generation: String? = null,
    ): JsonObject = sessions.request(origin, ownerId, method, path, body, generation)

    // All pages are held in memory and applied in one applyBootstrap call, so a failure partway
    // leaves the repository untouched by this bootstrap.
    private suspend fun bootstrap() {
        val collected = mutableListOf<RemoteEntity>()
        val seenTokens = mutableSetOf<String>()
        var bytes = 0L
        var pageToken: String? = null
        var expectedSnapshot: String? = null
        var expectedGeneration: String? = null
        var expectedCursor: String? = null
        do {
            val tokenQuery = pageToken?.let { "&page_token=" + URLEncoder.encode(it, "UTF-8") }.orEmpty()
            val page = call("GET", "/v1/sync/bootstrap?limit=25$tokenQuery")
            val snapshotId = page["snapshot_id"]?.jsonPrimitive?.content
                ?: throw ApiFailure(502, "invalid_bootstrap")
            val generation = page["generation"]?.jsonPrimitive?.content
                ?: throw ApiFailure(502, "invalid_bootstrap")
            requireUuid(generation)
            val cursor = page["change_cursor"]?.jsonPrimitive?.content
                ?: throw ApiFailure(502, "invalid_bootstrap")
            // Every page must belong to the same snapshot.
            if (expectedSnapshot != null &&
                (
                    expectedSnapshot != snapshotId ||
                        expectedGeneration != generation ||
                        expectedCursor != cursor
                )
            ) {
                // A change of snapshot id, generation or cursor between pages aborts the whole
                // load.
                throw IllegalArgumentException("Снимок изменился во время загрузки")
            }
            expectedSnapshot = snapshotId
            expectedGeneration = generation
            expectedCursor = cursor
            val entities = page.decodeSyncEntities()
            // Size is counted as the UTF-8 bytes of each entity's JSON.
            bytes += entities.sumOf { it.json.encodeToByteArray().size.toLong() }
            // Limits are 64 MiB and 50,000 entities in total; for example 49,990 collected plus a
            // page of 25 fails.
            require(bytes <= 64L * 1024 * 1024 && collected.size + entities.size <= 50_000) {
                "Слишком большой архив для одной загрузки"
            }
            collected += entities
            val nextToken = page["next_page_token"]?.jsonPrimitive?.contentOrNull
            // Set.add returns false for a token already seen, so a repeated token fails instead of
            // fetching the same page forever.
            require(nextToken == null || seenTokens.add(nextToken)) { "Повтор страницы снимка" }
            pageToken = nextToken
        } while (pageToken != null)
        // The loop runs at least once, so both expected values are set here.
        repository.applyBootstrap(collected, expectedCursor!!, expectedGeneration!!)
    }

    private suspend fun pullChanges() {
        // A missing cursor is raised as 410 so the first pull in synchronize falls into its
        // rebuild path.
        var cursor = repository.syncCursor() ?: throw ApiFailure(410, "cursor_expired")
        var pages = 0
        while (true) {
            val page = call("GET", "/v1/changes?limit=100&cursor=${URLEncoder.encode(cursor, "UTF-8")}")
            val next = page["next_cursor"]?.jsonPrimitive?.content
                ?: throw ApiFailure(502, "invalid_changes")
            val hasMore = page["has_more"]?.jsonPrimitive?.booleanOrNull
                ?: throw ApiFailure(502, "invalid_changes")
            // A page that claims more data but returns the same cursor would repeat endlessly, so
            // it is rejected.
            if (hasMore && next == cursor) throw ApiFailure(502, "changes_did_not_advance")
            // Each page is stored with its next cursor, so progress persists page by page even if
            // a later page fails.
            repository.applyChanges(page.decodeSyncEntities(true), next)
            cursor = next
            pages += 1
            // The 1,001st page is applied before this check fails, after up to 100,000 entries at
            // limit 100.
            require(pages <= 1_000) { "Слишком много страниц изменений" }
            if (!hasMore) break
        }
    }

    private suspend fun send(operation: SyncOperation): SyncOperationResult {
        // Raised as 410, but outside the first pull, so synchronize records and rethrows it
        // instead of rebootstrapping.
        val generation = operation.generation ?: throw ApiFailure(410, "generation_required")
        val command = Json.parseToJsonElement(operation.commandJson).jsonObject
        require(command["operation_id"]?.jsonPrimitive?.content == operation.operationId)
        // Operations with a request path are posted directly to it; the whole path must match one
        // of four shapes, each with a 36-character id of hex digits and dashes.
        operation.requestPath?.let { path ->
            val allowed = Regex(
                "/v1/(edit-conflicts/[0-9a-f-]{36}/resolve|" +
                    "hearings/[0-9a-f-]{36}/locks|" +
                    "source-(proposals|conflicts)/[0-9a-f-]{36}/decisions|" +
                    "cases/[0-9a-f-]{36}/source-details/decisions)",
            )
            require(allowed.matches(path))
            // A successful direct call is recorded as status 200 with the response body as
            // payload.
            return try {
                SyncOperationResult(
                    operation.operationId,
                    200,
                    call("POST", path, command, generation).toString(),
                )
            } catch (failure: ApiFailure) {
                // Retryable and session-level failures propagate; the rest become the operation's result.
                if (failure.status >= 500 || failure.status == 429) throw failure
                if (failure.status == 401 || failure.status == 410) throw failure
                // For example a 409 becomes this operation's result with the error body, which
                // synchronize then acknowledges.
                SyncOperationResult(operation.operationId, failure.status, failure.body.toString())
            }
        }
        // Without a request path, the operation goes to the batch endpoint as a single-element
        // operations array.
        val body = buildJsonObject {
            put("generation", generation)
            @Suppress("PrivatePreferSafeJsonArrayLiteral")
                putJsonArray("operations") {
                    add(buildJsonObject {
                        put("kind", operation.kind)
                        put("action", operation.action)
                        operation.parentId?.let { put("parent_id", it) }
                        put("command", command)
                        @Suppress("PrivatePreferSafeJsonArrayLiteral")
                        putJsonArray("depends_on") { operation.dependencies.forEach { add(it) } }
                    })
                }
        }
        val response = call("POST", "/v1/sync/operations", body, generation)
        val results = response["results"]?.jsonArray ?: throw ApiFailure(502, "invalid_operation_response")
        // Exactly one result is expected, and it must carry the same operation id.
        require(results.size == 1)
        val result = results.single().jsonObject
        require(result["operation_id"]?.jsonPrimitive?.content == operation.operationId)
        val status = result["status"]?.jsonPrimitive?.intOrNull
            ?: throw ApiFailure(502, "invalid_operation_response")
        // A 429 or 5xx result is returned here; synchronize then turns it into a thrown
        // ApiFailure.
        require(status in 200..599)
        val payload = result["result"]?.jsonObject ?: throw ApiFailure(502, "invalid_operation_response")
        return SyncOperationResult(operation.operationId, status, payload.toString())
    }

    // Each of the three review collections is fully replaced by the server list; an item without
    // an id throws.
    private suspend fun refreshReview(refreshCaseId: String? = null) {
        listOf(
            "/v1/source-proposals" to "source_proposal",
            "/v1/source-conflicts" to "source_conflict",
            "/v1/edit-conflicts" to "edit_conflict",
        ).forEach { (path, kind) ->
            val items = call("GET", path)["items"]?.jsonArray
                ?: throw ApiFailure(502, "invalid_review_response")
            val entities = items.map {
                requireUuid(it.jsonObject["id"]!!.jsonPrimitive.content)
                RemoteEntity(kind, it.toString())
            }
            repository.replaceRemoteCollection(kind, entities)
        }
        refreshCaseDetails(refreshCaseId)
    }

    // Refetches source details only for cases whose cached copy is missing or out of date, plus
    // the explicitly requested case.
    private suspend fun refreshCaseDetails(refreshCaseId: String? = null) {
        val snapshot = repository.snapshots.first()
        // Only this owner's undeleted cases with a non-blank source URL are considered.
        val sourceCases = snapshot.cases.filter {
            it.ownerId == ownerId && !it.deleted && !it.sourceUrl.isNullOrBlank()
        }
        val caseRevisions = repository.remoteEntities("case").associate { entity ->
            val record = Json.parseToJsonElement(entity.json).jsonObject
            record["id"]!!.jsonPrimitive.content to record["revision"]!!.jsonPrimitive.long
        }
        // Cached detail rows that fail to parse are ignored, so their cases count as uncached.
        val cachedDetails = repository.remoteEntities("source_case_details").mapNotNull { entity ->
            runCatching { Json.parseToJsonElement(entity.json).jsonObject }.getOrNull()
        }.associateBy { it["id"]?.jsonPrimitive?.content }
        // For each case id this keeps the highest seq among its source notices; a missing seq
        // counts as 0.
        val latestNoticeBySource = repository.remoteEntities("sync_notice").mapNotNull { entity ->
            runCatching {
                Json.parseToJsonElement(entity.json).jsonObject["source_envelope"]?.jsonObject
            }.getOrNull()
        }.filter { envelope ->
            envelope["entity_kind"]?.jsonPrimitive?.content in setOf(
                "source_check",
                "source_review",
                "source_link_reset",
            )
        }.groupBy {
            it["entity_id"]?.jsonPrimitive?.content
        }.mapValues { (_, envelopes) ->
            envelopes.maxOf { it["seq"]?.jsonPrimitive?.longOrNull ?: 0L }
        }
        sourceCases.forEach { record ->
            val cached = cachedDetails[record.id]
            // Example: cached revision 7 equals case revision 7, same URL, stored seq 12 and
            // latest 12 skips; a latest of 13, or a cache without a stored seq (read as -1),
            // refetches.
            val latestNoticeSeq = latestNoticeBySource[record.id] ?: 0L
            // Skip cases whose cached details are still current.
            if (
                record.id != refreshCaseId &&
                cached != null &&
                cached["revision"]?.jsonPrimitive?.longOrNull ==
                caseRevisions[record.id] &&
                cached["source_url"]?.jsonPrimitive?.contentOrNull == record.sourceUrl &&
                (cached["_source_notice_seq"]?.jsonPrimitive?.longOrNull ?: -1L) >=
                latestNoticeSeq
            ) {
                return@forEach
            }
            val response = try {
                call("GET", "/v1/cases/${record.id}")
            } catch (failure: ApiFailure) {
                // A 404 skips the case and leaves any cached details as they were.
                if (failure.status == 404) return@forEach
                throw failure
            }
            require(response["id"]?.jsonPrimitive?.content == record.id)
            // The notice seq used for this fetch is stored with the response, so the next run can
            // compare against newer notices.
            val detail = JsonObject(
                response +
                    ("_source_notice_seq" to JsonPrimitive(latestNoticeSeq)),
            )
            repository.applyRemoteEntities(
                listOf(RemoteEntity("source_case_details", detail.toString())),
            )
        }
    }

    // History items are merged through applyRemoteEntities, not replaced like the review
    // collections; an item without an id throws.
    private suspend fun refreshHistory() {
        val items = call("GET", "/v1/history")["items"]?.jsonArray
            ?: throw ApiFailure(502, "invalid_history_response")
        val entities = items.map {
            requireUuid(it.jsonObject["id"]!!.jsonPrimitive.content)
            RemoteEntity("history", it.toString())
        }
        repository.applyRemoteEntities(entities)
    }
}
