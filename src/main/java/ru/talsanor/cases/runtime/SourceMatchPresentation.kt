/*
 * Turns open source-match review rows into cards for the UI, each listing the saved hearings that
 * the match could update. Each row's JSON is parsed and kept only when its status is "open" and
 * its case exists undeleted in the snapshot; candidate hearings are then looked up in the same
 * snapshot. Server hearing rows give each candidate its latest known revision, and the snapshot's
 * sync entries mark candidates with unsent local edits, so either can make a candidate stale. The
 * pending operation list flags cards that already have a queued "source_conflict" action.
 */
package ru.talsanor.cases.runtime

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import kotlinx.serialization.json.longOrNull
import ru.talsanor.cases.domain.AppSnapshot
import ru.talsanor.cases.domain.LocalSyncState
import ru.talsanor.cases.domain.RemoteEntity
import ru.talsanor.cases.domain.Schedule
import ru.talsanor.cases.domain.SyncOperation
import ru.talsanor.cases.domain.requireUuid
import ru.talsanor.cases.ui.SourceMatchCandidateUi
import ru.talsanor.cases.ui.SourceMatchUi

/**
 * Malformed JSON or a missing required key (case_id, observation, candidates, id, revision) throws
 * instead of skipping the row, so one bad row fails the whole mapping.
 */
internal fun mapSourceMatches(
    snapshot: AppSnapshot,
    items: List<RemoteEntity>,
    pending: List<SyncOperation>,
    serverHearings: List<RemoteEntity> = emptyList(),
): List<SourceMatchUi> {
    return items.mapNotNull { row ->
        val root = Json.parseToJsonElement(row.json).jsonObject
        // A missing status counts as not open, so the row is dropped.
        if (root["status"]?.jsonPrimitive?.content != "open") return@mapNotNull null
        val caseId = requireUuid(root.getValue("case_id").jsonPrimitive.content)
        // A row whose case is unknown or deleted locally is skipped silently.
        val caseItem = snapshot.cases.firstOrNull { it.id == caseId && !it.deleted } ?: return@mapNotNull null
        val observation = root.getValue("observation").jsonObject
        // A missing or non-object schedule falls back to an empty object, so every Schedule field
        // becomes null.
        val schedule = observation["schedule"] as? JsonObject ?: JsonObject(emptyMap())
        // Only a "hearing" observation is exact; an exact card's status is "cancelled" when
        // explicit_cancel is true and "planned" otherwise, and only exact cards can be resolvable.
        val exact = observation["kind"]?.jsonPrimitive?.content == "hearing"
        // An absent reason is treated as "identity", so an exact card without one is resolvable
        // and gets no evidenceReason.
        val reason = root["reason"]?.jsonPrimitive?.content ?: "identity"
        val options = root.getValue("candidates").jsonArray.mapNotNull { element ->
            val candidate = element.jsonObject
            val hearingId = requireUuid(candidate.getValue("hearing_id").jsonPrimitive.content)
            val baseRevision = candidate.getValue("revision").jsonPrimitive.long
            // A candidate must be an undeleted hearing of the same case; others are dropped, so a
            // card can end up with no candidates.
            val hearing = snapshot.hearings.firstOrNull { it.id == hearingId && it.caseId == caseId && !it.deleted } ?: return@mapNotNull null
            // Latest revision of this hearing as reported by the server, if known.
            val latestRevision = serverHearings.firstNotNullOfOrNull { entity ->
                val body = Json.parseToJsonElement(entity.json).jsonObject
                // Each candidate re-parses every server hearing until the first one with a
                // matching id; a non-numeric revision yields null, as does no match.
                if (body["id"]?.jsonPrimitive?.content == hearingId) body["revision"]?.jsonPrimitive?.longOrNull else null
            }
            // Unsent, conflicting or failed local changes to the hearing also make the candidate
            // stale.
            val hasPending = snapshot.syncEntries.any { entry ->
                entry.kind == "hearing" && entry.entityId == hearingId &&
                    entry.state in setOf(LocalSyncState.PENDING, LocalSyncState.CONFLICT, LocalSyncState.ERROR)
            }
            // Label example: court "Суд", blank place gives "Суд"; both blank gives the fallback
            // text. Stale example: base revision 3 is stale when the server reports 4 or nothing,
            // and also at 3 when a pending sync entry exists.
            SourceMatchCandidateUi(
                id = hearingId,
                revision = baseRevision,
                schedule = hearing.schedule,
                label = listOf(hearing.court, hearing.place).filter(String::isNotBlank).joinToString(" · ").ifBlank { "Сохранённое заседание" },
                stale = latestRevision == null || latestRevision != baseRevision || hasPending,
            )
        }
        // Only "identity" and "owner_manual_mode" leave evidenceReason null. A non-hearing
        // observation gives "unknown" and never an exact card.
        SourceMatchUi(
            id = requireUuid(root.getValue("id").jsonPrimitive.content),
            revision = root.getValue("revision").jsonPrimitive.long,
            caseId = caseId,
            sourceUrl = caseItem.sourceUrl,
            schedule = Schedule(schedule["local_date"]?.jsonPrimitive?.contentOrNull, schedule["local_time"]?.jsonPrimitive?.contentOrNull, schedule["zone_id"]?.jsonPrimitive?.contentOrNull, schedule["offset_minutes"]?.jsonPrimitive?.intOrNull),
            status = if (exact) if (observation["explicit_cancel"]?.jsonPrimitive?.booleanOrNull == true) "cancelled" else "planned" else "unknown",
            place = observation["place"]?.jsonPrimitive?.contentOrNull.orEmpty(),
            resultText = observation["result_text"]?.jsonPrimitive?.contentOrNull.orEmpty(),
            candidates = options,
            pendingAction = pending.any { it.kind == "source_conflict" && it.entityId == requireUuid(root.getValue("id").jsonPrimitive.content) },
            canResolve = exact && reason in setOf("identity", "owner_manual_mode"),
            evidenceReason = reason.takeUnless { it in setOf("identity", "owner_manual_mode") },
        )
    }
}
