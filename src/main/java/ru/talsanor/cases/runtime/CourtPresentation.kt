/*
 * Turns the local snapshot of court requests and cases, plus server JSON for case details, into
 * UI-ready maps keyed by case id. mapCourtState picks the newest preview and update request per
 * case and renders each through courtStatus. It then walks the detail entities to collect source
 * facts, events, last-success times and reviewable change proposals. Detail JSON is read with
 * runCatching and safe casts, so a malformed entity is skipped rather than failing the whole
 * mapping. The private JsonObject helpers turn missing keys into empty strings or lists, and
 * humanValue formats proposed values the same way local case fields are formatted, so the two can
 * be compared.
 */
package ru.talsanor.cases.runtime

import kotlinx.serialization.json.*
import ru.talsanor.cases.data.guestSourceBound
import ru.talsanor.cases.domain.AppSnapshot
import ru.talsanor.cases.domain.CourtRequest
import ru.talsanor.cases.domain.LocalSyncState
import ru.talsanor.cases.domain.PARTY_LABELS
import ru.talsanor.cases.domain.RemoteEntity
import ru.talsanor.cases.domain.Schedule
import ru.talsanor.cases.domain.SyncOperation
import ru.talsanor.cases.domain.displaySchedule
import ru.talsanor.cases.domain.requireUuid
import ru.talsanor.cases.ui.CaseReviewBlock
import ru.talsanor.cases.ui.CourtPreviewUi
import ru.talsanor.cases.ui.CourtUpdateUi
import ru.talsanor.cases.ui.ProposalFieldUi
import ru.talsanor.cases.ui.SourceCaseReviewUi
import ru.talsanor.cases.ui.SourceEventUi

/**
 * Maps are keyed by case id; reviews holds one entry per qualifying proposal, so it is a list
 * rather than a map.
 */
data class CourtPresentation(
    val previews: Map<String, CourtPreviewUi>,
    val updates: Map<String, CourtUpdateUi>,
    val events: Map<String, List<SourceEventUi>>,
    val facts: Map<String, List<Pair<String, String>>>,
    val reviews: List<SourceCaseReviewUi> = emptyList(),
    val lastSuccessAt: Map<String, Long> = emptyMap()
)

/**
 * Used with maxWith to pick the newest row: the greatest createdAtMillis wins, and equal
 * timestamps are settled by the greater id.
 */
private val latestFirst = compareBy<CourtRequest>({ it.createdAtMillis }, { it.id })

/**
 * Branches are checked top to bottom, so an active request with an error reads as waiting even
 * when its phase is succeeded. The running check on responseJson only applies to phases not
 * matched above, and unparseable or non-object response JSON counts as not running instead of
 * throwing.
 */
fun courtStatus(row: CourtRequest): String = when {
    row.error != null && row.active -> "Ожидает связи с кабинетом"
    row.phase == "succeeded" && row.kind == "preview" -> "Сведения получены"
    row.phase == "succeeded" -> "Загрузка завершена"
    row.phase == "generation_changed" -> "Нужна новая проверка"
    row.phase == "blocked" -> "Сведения не получены"
    row.phase == "cancelled" -> "Запрос отменён"
    runCatching {
        row.responseJson?.let { Json.parseToJsonElement(it).jsonObject["status"]?.jsonPrimitive?.content }
    }.getOrNull() == "running" -> "Сайт суда загружается на сервере"
    row.phase == "accepted" -> "В серверной очереди"
    else -> "Ожидает отправки"
}

fun mapCourtState(
    snapshot: AppSnapshot,
    details: List<RemoteEntity>,
    pendingActions: List<SyncOperation> = emptyList(),
    serverCases: List<RemoteEntity> = emptyList()
): CourtPresentation {
    // Server revision per case id; a missing or non-numeric revision maps to null, unparseable
    // entities are dropped, and with duplicate ids the last one wins.
    val serverRevisions = serverCases.mapNotNull {
        runCatching { Json.parseToJsonElement(it.json).jsonObject }.getOrNull()
    }.associate { it.text("id") to it["revision"]?.jsonPrimitive?.longOrNull }
    val previews = snapshot.courtRequests.filter { it.kind == "preview" }
        .groupBy { it.caseId }.mapValues { (_, rows) ->
            val row = rows.maxWith(latestFirst)
            // A missing or malformed response yields an empty body, so the preview still appears
            // with blank fields and zero counts.
            val body = runCatching { Json.parseToJsonElement(row.responseJson ?: "{}").jsonObject }
                .getOrDefault(JsonObject(emptyMap()))
            val values = body["values"] as? JsonObject ?: JsonObject(emptyMap())
            fun values(key: String): List<String>? =
                values[key]?.jsonArray?.map { it.jsonPrimitive.content }
            // plaintiffs and defendants go in under their own keys next to every party_roles
            // entry; a role named plaintiffs or defendants inside party_roles overwrites the list
            // put first.
            val parties = buildMap {
                values("plaintiffs")?.let { put("plaintiffs", it) }
                values("defendants")?.let { put("defendants", it) }
                (values["party_roles"] as? JsonObject)?.forEach { role, names ->
                    put(role, names.jsonArray.map { it.jsonPrimitive.content })
                }
            }
            CourtPreviewUi(
                requestId = row.id,
                sourceUrl = body.text("source_url").ifBlank { row.sourceUrl },
                status = courtStatus(row),
                active = row.active,
                error = row.error,
                title = values.text("title"),
                number = values.text("number"),
                court = values.text("court"),
                instance = values.text("instance"),
                aliases = values.strings("number_aliases"),
                roles = parties,
                hasCalendar = body.text("calendar_import_id").isNotBlank(),
                hearingCount = body["hearing_count"]?.jsonPrimitive?.intOrNull ?: 0,
                eventCount = (body["source_events"] as? JsonArray)?.size ?: 0,
                message = body["message"]?.jsonPrimitive?.contentOrNull,
                requestedUrl = row.sourceUrl,
                ready = row.phase == "succeeded"
            )
        }
    // Non-preview requests are kept only while their case exists locally, is not deleted and still
    // has the same sourceUrl, so requests made for an earlier source disappear once the source
    // changes.
    val updates = snapshot.courtRequests.filter { row ->
        row.kind != "preview" && snapshot.cases.any {
            it.id == row.caseId && !it.deleted && it.sourceUrl == row.sourceUrl
        }
    }.groupBy { it.caseId }.mapValues { (_, rows) ->
        val row = rows.maxWith(latestFirst)
        CourtUpdateUi(row.id, courtStatus(row), row.active, row.error)
    }
    val events = mutableMapOf<String, List<SourceEventUi>>()
    val facts = mutableMapOf<String, List<Pair<String, String>>>()
    val reviews = mutableListOf<SourceCaseReviewUi>()
    val sourceCheckedAt = mutableMapOf<String, Long>()
    // Each entity must name a local, non-deleted case of the snapshot owner whose current
    // sourceUrl equals the entity's source_url, or it contributes nothing. If two entities pass
    // for the same case, the later one replaces facts, events and the check time, while reviews
    // from both are kept.
    details.forEach { entity ->
        val root = runCatching { Json.parseToJsonElement(entity.json).jsonObject }.getOrNull() ?: return@forEach
        val caseId = root.text("id")
        val localCase = snapshot.cases.find {
            it.id == caseId && !it.deleted && it.ownerId == snapshot.ownerId
        } ?: return@forEach
        val currentSource = localCase.sourceUrl ?: return@forEach
        if (currentSource != root.text("source_url")) return@forEach
        val check = root["source_check"] as? JsonObject ?: return@forEach
        // Only a numeric, non-string value counts; the range check rejects zero and negatives and
        // keeps the multiplication by 1 000 from overflowing, so for example 1700000000 is stored
        // as 1700000000000.
        val lastSuccessAt = (check["last_success_at"] as? JsonPrimitive)
            ?.takeIf { !it.isString }?.longOrNull
        if (lastSuccessAt != null && lastSuccessAt in 1..Long.MAX_VALUE / 1_000) {
            sourceCheckedAt[caseId] = lastSuccessAt * 1_000
        }
        (check["case_details_proposal"] as? JsonObject)?.let { proposal ->
            if (proposal.text("status") == "pending" &&
                proposal.text("owner_id") == snapshot.ownerId &&
                proposal.text("case_id") == caseId &&
                (
                    proposal.text("source_url") == currentSource ||
                        guestSourceBound(
                            currentSource,
                            proposal.text("source_url"),
                            localCase.number
                        )
                    )
            ) {
                val proposalId = proposal.text("id")
                val baseRevision = proposal["base_revision"]?.jsonPrimitive
                    ?.longOrNull
                // A proposal becomes reviewable only when its id passes requireUuid without
                // throwing and its base_revision is a positive number.
                if (runCatching { requireUuid(proposalId) }.isSuccess &&
                    baseRevision != null &&
                    baseRevision > 0
                ) {
                    val values = proposal["values"] as? JsonObject
                        ?: JsonObject(emptyMap())
                    // Local values in the same text form humanValue gives proposed JSON: lists
                    // joined by newlines and roles as one "label: a, b" line each, so equal data
                    // compares equal.
                    val current = mapOf(
                        "number" to localCase.number,
                        "court" to localCase.court,
                        "instance" to localCase.instance,
                        "plaintiffs" to localCase.plaintiffs.joinToString("\n"),
                        "defendants" to localCase.defendants.joinToString("\n"),
                        "number_aliases" to localCase.numberAliases.joinToString("\n"),
                        "party_roles" to localCase.partyRoles.entries.joinToString("\n") {
                            "${PARTY_LABELS[it.key] ?: it.key}: ${
                                it.value.joinToString(", ")
                            }"
                        }
                    )
                    val labels = mapOf(
                        "number" to "Номер дела",
                        "court" to "Наименование суда",
                        "instance" to "Инстанция",
                        "plaintiffs" to "Истцы",
                        "defendants" to "Ответчики",
                        "number_aliases" to "Прежние номера",
                        "party_roles" to "Участники"
                    )
                    // Unknown fields are dropped and unchanged ones skipped: a proposed plaintiffs
                    // array of A and B becomes A and B on separate lines and yields no row if the
                    // case already lists A then B. A blank side shows a placeholder.
                    val fields = values.mapNotNull { (field, value) ->
                        val label = labels[field] ?: return@mapNotNull null
                        val proposed = value.humanValue()
                        val existing = current[field].orEmpty()
                        if (proposed == existing) return@mapNotNull null
                        ProposalFieldUi(
                            field,
                            label,
                            existing.ifBlank { "Не заполнено" },
                            proposed.ifBlank { "Не заполнено" }
                        )
                    }
                    val proposedEvents =
                        (proposal["source_events"] as? JsonArray)?.mapNotNull { raw ->
                            val item = raw as? JsonObject ?: return@mapNotNull null
                            SourceEventUi(
                                item.text("key"),
                                item.text("title"),
                                item["schedule"].sourceSchedule(),
                                item.text("notes")
                            )
                        }.orEmpty()
                    // The revision from the server case list takes precedence; the one inside the
                    // detail entity is only a fallback.
                    val serverRevision =
                        serverRevisions[caseId] ?: root["revision"]?.jsonPrimitive?.longOrNull
                    val states = snapshot.syncEntries
                        .filter { it.kind == "case" && it.entityId == caseId }.map { it.state }
                    // Order sets precedence: a local conflict, then error, then pending sync state
                    // outranks the revision checks, and block stays null only when none apply and
                    // the base revision equals the known server revision.
                    val block = when {
                        LocalSyncState.CONFLICT in states -> CaseReviewBlock.LOCAL_CONFLICT
                        LocalSyncState.ERROR in states -> CaseReviewBlock.LOCAL_ERROR
                        LocalSyncState.PENDING in states -> CaseReviewBlock.LOCAL_PENDING
                        serverRevision == null -> CaseReviewBlock.UNVERIFIED
                        baseRevision != serverRevision -> CaseReviewBlock.STALE_PROPOSAL
                        else -> null
                    }
                    // The pendingActions flag is true when a queued case operation already targets
                    // this case's source-details decisions path; block == null is passed next to
                    // the block reason itself.
                    reviews += SourceCaseReviewUi(
                        proposalId,
                        caseId,
                        baseRevision,
                        fields,
                        proposedEvents,
                        currentSource,
                        proposal["received_at"]?.jsonPrimitive?.contentOrNull,
                        pendingActions.any {
                            it.kind == "case" &&
                                it.entityId == caseId &&
                                it.requestPath ==
                                "/v1/cases/$caseId/source-details/decisions"
                        },
                        block == null,
                        localCase.revision,
                        block
                    )
                }
            }
        }
        // Written for every accepted entity even without a proposal; entries with a blank label
        // are dropped, and a missing array stores an empty list.
        facts[caseId] = (check["source_details"] as? JsonArray)?.mapNotNull { raw ->
            val item = raw as? JsonObject ?: return@mapNotNull null
            val label = item.text("label")
            val value = item.text("value")
            label.takeIf { it.isNotBlank() }?.let { it to value }
        }.orEmpty()
        // The index counts raw array positions, skipped non-object items included, so fallback
        // keys stay tied to the item's place in the array.
        events[caseId] = (check["source_events"] as? JsonArray)?.mapIndexedNotNull { index, raw ->
            val item = raw as? JsonObject ?: return@mapIndexedNotNull null
            val metadata = item["metadata"] as? JsonObject ?: JsonObject(emptyMap())
            val sourceColumns = (metadata["source_columns"] as? JsonArray)
                ?.mapNotNull { column ->
                    val columnObject = column as? JsonObject ?: return@mapNotNull null
                    columnObject.text("header").takeIf { it.isNotBlank() }
                        ?.let { it to columnObject.text("value") }
                }
                .orEmpty()
            // A metadata field is added only when non-blank and not equal to any source column
            // value, so a place already shown in a column is not repeated.
            val supplemental = listOf(
                "publication_date" to "Дата публикации",
                "publication_time" to "Время публикации",
                "place" to "Место по данным суда",
                "result_basis_raw" to "Основание результата"
            ).mapNotNull { (key, label) ->
                val value = metadata.text(key)
                value.takeIf { it.isNotBlank() && sourceColumns.none { column ->
                    column.second == it
                } }?.let { label to it }
            }
            SourceEventUi(
                item.text("key").ifBlank { "local-row-$index" },
                item.text("title").ifBlank { "Событие суда" },
                item["schedule"].sourceSchedule(),
                item.text("notes"),
                sourceColumns + supplemental
            )
        }.orEmpty()
    }
    return CourtPresentation(previews, updates, events, facts, reviews, sourceCheckedAt)
}

/**
 * A missing key or JSON null gives an empty string; a key holding an object or array makes
 * jsonPrimitive throw.
 */
private fun JsonObject.text(key: String) = this[key]?.jsonPrimitive?.contentOrNull.orEmpty()

private fun JsonObject.strings(key: String) =
    this[key]?.jsonArray?.mapNotNull { it.jsonPrimitive.contentOrNull }.orEmpty()

/**
 * A missing or non-object schedule gets one placeholder; any exception while building or
 * formatting the Schedule gets the other.
 */
private fun JsonElement?.sourceSchedule(): String {
    val value = this as? JsonObject ?: return "Дата не указана"
    return runCatching {
        displaySchedule(
            Schedule(
                localDate = value["local_date"]?.jsonPrimitive?.contentOrNull,
                localTime = value["local_time"]?.jsonPrimitive?.contentOrNull,
                zoneId = value["zone_id"]?.jsonPrimitive?.contentOrNull,
                offsetMinutes = value["offset_minutes"]?.jsonPrimitive?.intOrNull
            )
        )
    }.getOrDefault("Дата требует уточнения")
}

/**
 * Matches the local values text in mapCourtState: arrays become newline-joined lines, objects
 * become one "label: names" line per role via PARTY_LABELS, and JSON null becomes empty.
 */
private fun JsonElement.humanValue(): String = when (this) {
    is JsonArray -> joinToString("\n") { it.jsonPrimitive.content }
    is JsonObject -> entries.joinToString("\n") { (role, names) ->
        "${PARTY_LABELS[role] ?: role}: ${names.jsonArray.joinToString(", ") {
            it.jsonPrimitive.content
        }}"
    }
    else -> jsonPrimitive.contentOrNull.orEmpty()
}
