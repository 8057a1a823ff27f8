// Stand-in for the cabinet server (not part of the app): the court-site side. The real server reads
// court-card pages; this stand-in reads court cards from JSON files, one card per file, in the folder
// given at start (stubs/cards/ holds two samples). Files are read again on every use, so editing a
// card stands for a change on the court site. The card file format:
//
// {
//   "source_url": "https://kad.arbitr.ru/Card/…",  the card link; a request matches it exactly (trimmed)
//   "number": "А40-…/2026",  "number_aliases": ["…"],     case number and former numbers
//   "title": "…",                                          optional; the number stands in when absent
//   "court": "…", "instance": "…",
//   "plaintiffs": ["…"], "defendants": ["…"],
//   "party_roles": {"third_parties": ["…"]},              other roles, keys as the app names them
//   "zone_id": "Europe/Moscow",                             optional, Europe/Moscow when absent
//   "hearings": [{"key": "h1", "date": "2026-03-10", "time": "10:30",
//                 "status": "planned" | "held" | "completed" | "cancelled", "place": "…", "result": "…"}],
//   "events": [{"key": "e1", "date": "2026-02-01", "time": "12:00" or null, "title": "…", "notes": "…",
//               "published": "2026-02-02", "place": "…"}],
//   "error_code": "captcha"                                 optional: the site refuses this card
// }
//
// "key" identifies a hearing or event on the card (it becomes the entity's source_key); the date
// and time are read in zone_id. From a card the stand-in computes previews (account and guest),
// source imports and refresh jobs: the case's source_check, source proposals for changed hearings,
// source conflicts for card hearings it cannot match, and a case-details proposal for changed case
// fields. In "auto" source-update mode (the profile default) unlocked hearing changes are applied at
// once and new hearings created when the case has no unmatched hearing; locked fields and "manual"
// mode give proposals.
package ru.talsanor.stubs

import java.io.File
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.ZoneId
import java.time.temporal.ChronoUnit
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject

/** The folder of card files; null means no card is known. */
class CourtCards(private val dir: File?) {
    fun find(url: String): JsonObject? = dir?.listFiles { file -> file.name.endsWith(".json") }.orEmpty()
        .sortedBy { it.name }
        .mapNotNull { file -> runCatching { Json.parseToJsonElement(file.readText()).jsonObject }.getOrNull() }
        .firstOrNull { it.str("source_url")?.trim() == url.trim() }
}

/** Source previews of one account or guest device, computed from the card when posted. */
class Previews(private val cards: CourtCards) {
    private val byOperation = HashMap<String, String>()
    private val finished = HashMap<String, JsonObject>()
    val cardOf = HashMap<String, JsonObject>()

    /** Answers "queued"; the poll returns the finished preview. A repeated operation_id gets the same id. */
    fun post(body: JsonObject, generation: String): JsonObject {
        val operationId = body.str("operation_id")?.takeIf(::isUuid4) ?: fail(400, "invalid_operation_id")
        val url = body.str("source_url")?.takeIf { it.isNotBlank() } ?: fail(422, "invalid_source_url")
        val previewId = byOperation.getOrPut(operationId) {
            val created = uuid()
            val card = cards.find(url)
            finished[created] = previewBody(created, generation, url, card)
            if (card != null) cardOf[created] = card
            created
        }
        val done = finished.getValue(previewId)
        return obj("id" to previewId, "status" to "queued", "generation" to generation, "source_url" to done["source_url"])
    }

    fun get(id: String): JsonObject = finished[id] ?: fail(404, "not_found")
}

// ---- reading a card ----

private fun receivedAt(): String = Instant.now().truncatedTo(ChronoUnit.SECONDS).toString()

private fun zoneOf(card: JsonObject): String = card.str("zone_id") ?: "Europe/Moscow"

private fun keyOf(item: JsonObject): String = item.str("key") ?: "${item.str("date")}T${item.str("time")}"

/** A schedule as the app's wire form has it; the offset comes from the zone rules. */
private fun schedule(date: String?, time: String?, zone: String): JsonObject {
    val offset = if (date != null && time != null) {
        ZoneId.of(zone).rules.getOffset(LocalDateTime.of(LocalDate.parse(date), LocalTime.parse(time))).totalSeconds / 60
    } else null
    return obj(
        "local_date" to date, "local_time" to time, "zone_id" to zone, "offset_minutes" to offset,
        "zone_basis" to "source", "resolution" to if (offset != null) "resolved" else "unresolved",
    )
}

/** The hearing fields a card row sets, in the app's vocabulary. */
private fun hearingFields(row: JsonObject, zone: String): Map<String, JsonElement> = mapOf(
    "schedule" to schedule(row.str("date"), row.str("time"), zone),
    "status" to js(when (row.str("status")) {
        "planned" -> "planned"
        "held", "completed" -> "held"
        "cancelled" -> "cancelled"
        else -> "unknown"
    }),
    "place" to js(row.str("place") ?: ""),
    "result_text" to js(row.str("result") ?: ""),
)

private fun observation(row: JsonObject, zone: String): JsonObject = obj(
    "kind" to "hearing", "schedule" to schedule(row.str("date"), row.str("time"), zone),
    "status" to if (row.str("status") in setOf("held", "completed")) row.str("status") else "planned",
    "explicit_cancel" to (row.str("status") == "cancelled"),
    "place" to (row.str("place") ?: ""), "result_text" to (row.str("result") ?: ""),
    "external_event_key" to keyOf(row), "identity_verified" to true,
)

/** Case fields the card states (blank ones are left out). */
private fun caseValues(card: JsonObject): Map<String, JsonElement> = mapOf(
    "number" to js(card.str("number") ?: ""),
    "court" to js(card.str("court") ?: ""),
    "instance" to js(card.str("instance") ?: ""),
    "plaintiffs" to js(card.strings("plaintiffs")),
    "defendants" to js(card.strings("defendants")),
    "number_aliases" to js(card.strings("number_aliases")),
    "party_roles" to (card["party_roles"] as? JsonObject ?: obj()),
).filterValues { value ->
    when (value) {
        is JsonArray -> value.isNotEmpty()
        is JsonObject -> value.isNotEmpty()
        else -> (value as JsonPrimitive).content.isNotBlank()
    }
}

private fun sourceDetails(card: JsonObject): List<JsonObject> = listOf(
    "Номер дела" to card.str("number"),
    "Суд" to card.str("court"),
    "Инстанция" to card.str("instance"),
    "Истцы" to card.strings("plaintiffs").joinToString(", "),
    "Ответчики" to card.strings("defendants").joinToString(", "),
).filter { !it.second.isNullOrBlank() }.map { obj("label" to it.first, "value" to it.second) }

private fun sourceEvents(card: JsonObject): List<JsonObject> = card.objects("events").map { event ->
    obj(
        "key" to keyOf(event), "title" to (event.str("title") ?: ""),
        "schedule" to schedule(event.str("date"), event.str("time"), zoneOf(card)),
        "notes" to (event.str("notes") ?: ""), "is_hearing_record" to false,
        "metadata" to obj(
            "source_columns" to listOf(
                obj("header" to "Дата", "value" to (event.str("date") ?: "")),
                obj("header" to "Событие", "value" to (event.str("title") ?: "")),
            ),
            "publication_date" to event.str("published"), "publication_time" to null,
            "place" to event.str("place"), "result_basis_raw" to null,
        ),
    )
}

private fun previewBody(id: String, generation: String, url: String, card: JsonObject?): JsonObject {
    val head = obj("id" to id, "generation" to generation, "source_url" to url)
    if (card == null) {
        return head.with("status" to "error", "error_code" to "unsupported_source_url", "message" to "Карточка по этой ссылке не найдена")
    }
    card.str("error_code")?.let { return head.with("status" to "blocked", "error_code" to it, "message" to "Сайт суда не отдал карточку") }
    val hearings = card.objects("hearings")
    val events = sourceEvents(card)
    val values = caseValues(card) + ("title" to js(card.str("title") ?: card.str("number") ?: ""))
    val calendar = obj(
        "complete" to true, "source_url" to url, "source_key" to sha256(url).take(32),
        "snapshot_hash" to sha256(card.toString()), "received_at" to receivedAt(),
        "observations" to hearings.map { observation(it, zoneOf(card)) }, "source_events" to events,
    )
    val body = head.with(
        "status" to "succeeded", "values" to values, "hearing_count" to hearings.size, "source_events" to events,
        "source_details" to sourceDetails(card), "received_at" to receivedAt(), "calendar" to calendar,
    )
    // Only a card with dates offers a calendar import; a blank id would read as "none".
    return if (hearings.isEmpty() && events.isEmpty()) body else body.with("calendar_import_id" to uuid())
}

private fun slot(value: JsonElement?) = (value as? JsonObject)?.let { it.str("local_date") to it.str("local_time") }

/** Whether the stored value differs from the card's (a schedule counts by date and time only). */
private fun differs(path: String, current: JsonElement?, wanted: JsonElement): Boolean = when {
    path == "schedule" -> slot(current) != slot(wanted)
    wanted is JsonArray -> (current as? JsonArray ?: JsonArray(emptyList())) != wanted
    wanted is JsonObject -> (current as? JsonObject ?: JsonObject(emptyMap())) != wanted
    else -> ((current as? JsonPrimitive)?.contentOrNull ?: "") != (wanted as JsonPrimitive).content
}

private fun source(url: String?) = obj("mode" to "auto", "source_url" to url, "received_at" to receivedAt())

private fun newHearing(case: JsonObject, key: String, fields: Map<String, JsonElement>): Map<String, JsonElement> =
    fields + mapOf(
        "case_id" to js(case.id), "court" to js(case.str("court") ?: ""), "instance" to js(case.str("instance") ?: ""),
        "notes" to js(""), "source_key" to js(key),
    )

// ---- account calls ----

fun Account.importPreview(caseId: String, body: JsonObject): JsonObject {
    val case = need(caseId, "case")
    val previewId = body.str("preview_id") ?: fail(422, "invalid_preview_id")
    val preview = previews.get(previewId)
    val card = previews.cardOf[previewId]
    if (preview.str("status") != "succeeded" || card == null) fail(409, "preview_not_ready")
    if (case.str("source_url") != preview.str("source_url")) fail(409, "source_link_changed")
    compare(case, card, body.str("operation_id"), createNew = body.bool("create_new_hearings"))
    return obj("operation_id" to body.str("operation_id"), "case_id" to caseId)
}

/** Runs the refresh at once; the answer says "queued" and the job poll gives the result. */
fun Account.startRefresh(caseId: String, body: JsonObject, cards: CourtCards): JsonObject {
    val case = need(caseId, "case")
    val url = case.str("source_url")?.takeIf { it.isNotBlank() } ?: fail(409, "source_url_missing")
    val card = cards.find(url)
    val error = if (card == null) "unsupported_source_url" else card.str("error_code")
    val item = if (error == null) {
        compare(case, card!!, body.str("operation_id"), createNew = false)
        obj("case_id" to caseId, "status" to "succeeded")
    } else {
        val check = (sourceChecks[caseId] ?: obj("source_url" to url)).with("last_attempt_at" to nowSeconds(), "last_error_code" to error)
        sourceChecks[caseId] = check
        notice("source_check", caseId, check)
        obj("case_id" to caseId, "status" to "error", "error_code" to error, "message" to "Сведения с сайта суда не получены")
    }
    val job = obj("id" to uuid(), "status" to "completed", "operation_id" to body.str("operation_id"), "items" to listOf(item))
    jobs[job.id] = job
    return job.with("status" to "queued", "items" to listOf(obj("case_id" to caseId, "status" to "queued")))
}

/** Compares the card with the stored case and its hearings and events, see the top of this file. */
private fun Account.compare(case: JsonObject, card: JsonObject, operationId: String?, createNew: Boolean) {
    val caseId = case.id
    val url = case.str("source_url")
    val auto = createNew || profile().str("source_update_mode") != "manual"
    val zone = zoneOf(card)
    val hearings = liveOf("hearing").filter { it.str("case_id") == caseId }.toMutableList()
    for (row in card.objects("hearings")) {
        val key = keyOf(row)
        val fields = hearingFields(row, zone)
        val target = hearings.firstOrNull { it.str("source_key") == key }
            ?: hearings.filter { it.str("source_key") == null && slot(it["schedule"]) == slot(fields["schedule"]) }.singleOrNull()
        if (target == null) {
            if ("$caseId:$key" in ignored) continue
            val candidates = hearings.filter { it.str("source_key") == null }
            if (createNew || (auto && candidates.isEmpty())) {
                hearings += create("hearing", uuid(), newHearing(case, key, fields), operationId, source(url))
            } else {
                openSourceConflict(case, key, row, zone, candidates, if (candidates.isEmpty()) "owner_manual_mode" else "identity")
            }
            continue
        }
        val changed = fields.filter { (path, value) -> differs(path, target[path], value) }
        val locks = target.strings("source_locks")
        val applied = if (auto) changed.filterKeys { it !in locks } else emptyMap()
        val updated = if (applied.isNotEmpty() || target.str("source_key") != key) {
            change("hearing", target, applied + ("source_key" to js(key)), operationId, source(url))
        } else target
        hearings[hearings.indexOf(target)] = updated
        propose(case, updated, changed - applied.keys)
    }
    if (auto) {
        val known = liveOf("case_event").filter { it.str("case_id") == caseId }.mapNotNull { it.str("source_key") }.toSet()
        card.objects("events").filter { keyOf(it) !in known && it.str("date") != null }.forEach { event ->
            val done = LocalDate.parse(event.str("date")) < LocalDate.now()
            val values = mapOf(
                "case_id" to js(caseId), "title" to js(event.str("title") ?: "Событие суда"),
                "schedule" to schedule(event.str("date"), event.str("time"), zone),
                "status" to js(if (done) "done" else "planned"), "notes" to js(event.str("notes") ?: ""),
                "source_key" to js(keyOf(event)),
            )
            create("case_event", uuid(), values, operationId, source(url))
        }
    }
    val differing = JsonObject(caseValues(card).filter { (path, value) -> differs(path, case[path], value) })
    val old = sourceChecks[caseId]?.objOf("case_details_proposal")
    val proposal = when {
        differing.isEmpty() || kept[caseId] == differing -> null
        old != null && old["values"] == differing && old.long("base_revision") == case.revision -> old
        else -> obj(
            "id" to uuid(), "status" to "pending", "owner_id" to id, "case_id" to caseId, "source_url" to url,
            "base_revision" to case.revision, "values" to differing, "source_events" to sourceEvents(card),
            "received_at" to receivedAt(),
        )
    }
    val check = obj(
        "source_url" to url, "status" to "succeeded", "last_success_at" to nowSeconds(), "last_attempt_at" to nowSeconds(),
        "source_details" to sourceDetails(card), "source_events" to sourceEvents(card), "case_details_proposal" to proposal,
    )
    sourceChecks[caseId] = check
    notice("source_check", caseId, check)
}

/** Keeps one pending proposal per hearing; its version rises when the proposed values change. */
private fun Account.propose(case: JsonObject, hearing: JsonObject, changes: Map<String, JsonElement>) {
    val old = proposals.values.firstOrNull { it.str("hearing_id") == hearing.id }
    val proposed = JsonObject(changes)
    if (changes.isEmpty() || kept[hearing.id] == proposed) {
        old?.let { proposals.remove(it.id) }
        return
    }
    if (old != null && old["proposed"] == proposed && old.long("base_revision") == hearing.revision) return
    val proposal = obj(
        "id" to (old?.id ?: uuid()), "version" to (old?.long("version") ?: 0L) + 1, "status" to "pending",
        "case_id" to case.id, "hearing_id" to hearing.id, "base_revision" to hearing.revision,
        "source_url" to case.str("source_url"), "proposed" to proposed,
        "current" to changes.keys.associateWith { hearing[it] }, "received_at" to receivedAt(),
    )
    proposals[proposal.id] = proposal
}

private fun Account.openSourceConflict(case: JsonObject, key: String, row: JsonObject, zone: String, candidates: List<JsonObject>, reason: String) {
    val seen = observation(row, zone)
    val options = js(candidates.map { obj("hearing_id" to it.id, "revision" to it.revision) })
    val old = sourceConflicts.values.firstOrNull { it.str("case_id") == case.id && it.str("source_key") == key }
    if (old != null && old["observation"] == seen && old["candidates"] == options && old.str("reason") == reason) return
    val conflict = obj(
        "id" to (old?.id ?: uuid()), "revision" to (old?.revision ?: 0L) + 1, "status" to "open", "case_id" to case.id,
        "reason" to reason, "source_key" to key, "source_url" to case.str("source_url"), "observation" to seen,
        "candidates" to options, "fields" to hearingFields(row, zone), "received_at" to receivedAt(),
    )
    sourceConflicts[conflict.id] = conflict
}

fun Account.decideProposal(proposalId: String, body: JsonObject): JsonObject {
    val proposal = proposals[proposalId] ?: fail(404, "not_found")
    if (body.long("proposal_version") != proposal.long("version") || body.str("hearing_id") != proposal.str("hearing_id")) {
        fail(409, "proposal_changed")
    }
    val hearing = need(proposal.str("hearing_id")!!, "hearing")
    if (body.long("base_revision") != hearing.revision) fail(409, "revision_conflict")
    val operationId = body.str("operation_id")
    val action = body.str("action")
    when (action) {
        "accept" -> change("hearing", hearing, proposal.objOf("proposed")!!, operationId, source(proposal.str("source_url")))
        "keep" -> kept[hearing.id] = proposal["proposed"]!!
        "defer" -> {
            proposals[proposalId] = proposal.with("status" to "deferred")
            return obj("operation_id" to operationId, "proposal_id" to proposalId, "action" to action)
        }
        else -> fail(422, "invalid_action")
    }
    proposals.remove(proposalId)
    notice("source_review", proposal.str("case_id")!!, obj("proposal_id" to proposalId, "action" to action, "at" to nowSeconds()))
    return obj("operation_id" to operationId, "proposal_id" to proposalId, "action" to action)
}

fun Account.decideSourceConflict(conflictId: String, body: JsonObject): JsonObject {
    val conflict = sourceConflicts[conflictId] ?: fail(404, "not_found")
    if (body.long("conflict_revision") != conflict.revision || body.str("case_id") != conflict.str("case_id")) {
        fail(409, "source_conflict_changed")
    }
    val case = need(conflict.str("case_id")!!, "case")
    val key = conflict.str("source_key")!!
    val fields: Map<String, JsonElement> = conflict.objOf("fields")!!
    val operationId = body.str("operation_id")
    val action = body.str("action")
    when (action) {
        "create_new" -> create("hearing", uuid(), newHearing(case, key, fields), operationId, source(case.str("source_url")))
        "match" -> {
            val hearing = need(body.str("hearing_id") ?: fail(422, "invalid_hearing_id"), "hearing")
            if (hearing.str("case_id") != case.id) fail(409, "hearing_not_in_case")
            if (body.long("base_revision") != hearing.revision) fail(409, "revision_conflict")
            val locks = hearing.strings("source_locks")
            change("hearing", hearing, fields.filterKeys { it !in locks } + ("source_key" to js(key)), operationId, source(case.str("source_url")))
        }
        "ignore" -> ignored += "${case.id}:$key"
        else -> fail(422, "invalid_action")
    }
    sourceConflicts.remove(conflictId)
    notice("source_review", case.id, obj("conflict_id" to conflictId, "action" to action, "at" to nowSeconds()))
    return obj("operation_id" to operationId, "conflict_id" to conflictId, "action" to action)
}

fun Account.decideCaseDetails(caseId: String, body: JsonObject): JsonObject {
    val case = need(caseId, "case")
    val check = sourceChecks[caseId]
    val proposal = check?.objOf("case_details_proposal")
    if (check == null || proposal == null || proposal.id != body.str("proposal_id")) fail(409, "source_details_proposal_changed")
    if (case.str("source_url") != proposal.str("source_url")) fail(409, "source_link_changed")
    if (body.long("base_revision") != proposal.long("base_revision") || case.revision != proposal.long("base_revision")) {
        fail(409, "source_details_proposal_stale")
    }
    val values: Map<String, JsonElement> = proposal.objOf("values")!!
    val entity = when (body.str("action")) {
        "accept" -> change("case", case, values, body.str("operation_id"), source(proposal.str("source_url")))
        "keep" -> case.also { kept[caseId] = proposal["values"]!! }
        else -> fail(422, "invalid_action")
    }
    val next = check.with("case_details_proposal" to null)
    sourceChecks[caseId] = next
    notice("source_check", caseId, next)
    return obj("operation_id" to body.str("operation_id"), "entity" to entity)
}
