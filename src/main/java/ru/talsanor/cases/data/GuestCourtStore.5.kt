package ru.talsanor.cases.data

import java.security.MessageDigest
import org.json.JSONArray
import org.json.JSONObject
import ru.talsanor.cases.domain.CaseEventRecord
import ru.talsanor.cases.domain.CaseRecord
import ru.talsanor.cases.domain.GuestCourtReview
import ru.talsanor.cases.domain.HearingRecord
import ru.talsanor.cases.domain.HearingStatus
import ru.talsanor.cases.domain.RecordRules
import ru.talsanor.cases.domain.RemoteEntity
import ru.talsanor.cases.domain.Schedule
import ru.talsanor.cases.domain.ScheduleRules
import ru.talsanor.cases.domain.ValidationException
import ru.talsanor.cases.domain.ZoneBasis

class GuestCourtStore(private val dao: LocalDao, private val owner: String) {
    suspend fun details(): List<RemoteEntity> {
        // Newest request first, so when several stored responses fit a case, the latest one wins.
        val requests = dao.courtRequests(owner).sortedByDescending { it.id }
        val cases = dao.records(owner).filter { it.kind == "case" && !it.deleted }.map(RecordCodec::case_)
        return cases.mapNotNull { item ->
            val response = requests.firstNotNullOfOrNull { request ->
                val stored = request.takeIf { it.caseId == item.id && (it.phase == "succeeded" || it.phase == "consumed") }
                    ?.responseJson
                    ?.let { runCatching { JSONObject(it) }.getOrNull() }
                    ?.takeIf { value ->
                        val calendar = value.optJSONObject("calendar") ?: return@takeIf false
                        calendar.optBoolean("complete") &&
                            setOf(request.sourceUrl, value.optString("source_url")).contains(item.sourceUrl)
                    } ?: return@firstNotNullOfOrNull null
                stored
            } ?: return@mapNotNull null
            val calendar = response.getJSONObject("calendar")
            val sourceEvents = calendar.optJSONArray("source_events") ?: JSONArray()
            val sourceDetails = response.optJSONArray("source_details") ?: JSONArray()
            RemoteEntity("source_case_details", JSONObject()
                .put("id", item.id)
                .put("source_url", item.sourceUrl)
                .put("source_check", JSONObject().put("source_events", sourceEvents).put("source_details", sourceDetails))
                .toString())
        }
    }

    private fun review(row: GuestSourceRowEntity): GuestCourtReview {
        val proposed = JSONObject(row.rawJson).getJSONObject("proposed").toString()
        // A throwaway entity, with 0 and false for those fields, built only so the record codecs
        // can read the proposed payload.
        val record = RecordEntity(owner, row.id, row.kind, row.caseId, 0, false, proposed)
        return GuestCourtReview(
            row.id,
            row.version,
            row.caseId,
            row.requestId,
            row.kind,
            row.kind.takeIf { it == "hearing" }?.let { RecordCodec.hearing(record) },
            row.kind.takeIf { it == "case_event" }?.let { RecordCodec.event(record) },
            row.targetId,
            row.sourceUrl,
            row.kind.takeIf { it == "case" }?.let { RecordCodec.case_(record) },
        )
    }

    private fun decode(calendar: JSONObject, record: CaseRecord, profileZone: String?): List<Incoming> {
        val result = ArrayList<Incoming>()
        val occurrences = mutableMapOf<String, Int>()
        val observations = calendar.optJSONArray("observations") ?: JSONArray()
        // Oversized responses are rejected outright, never truncated.
        if (observations.length() > 4096) throw ValidationException("Слишком много заседаний в ответе")
        for (index in 0 until observations.length()) {
            val value = observations.getJSONObject(index)
            // An observation with no kind counts as a hearing.
            if (value.optString("kind", "hearing") != "hearing") continue
            val schedule = schedule(value.optJSONObject("schedule"), profileZone)
            val status = when {
                // An explicit cancel wins over any status text, and both "held" and "completed"
                // map to HELD.
                value.optBoolean("explicit_cancel") -> HearingStatus.CANCELLED
                value.optString("status") == "held" -> HearingStatus.HELD
                value.optString("status") == "completed" -> HearingStatus.HELD
                value.optString("status") == "planned" -> HearingStatus.PLANNED
                else -> HearingStatus.UNKNOWN
            }
            val proposed = RecordRules.hearing(HearingRecord(
                owner = owner,
                caseId = record.id,
                court = record.court,
                instanceName = record.instance,
                schedule = schedule,
                status = status,
                place = value.optString("place"),
                resultText = value.optString("result_text"),
            ))
            // An external key is kept only when the source marks identity as verified; blank and
            // the text "null" count as absent.
            val external = value.optString("external_event_key").takeIf {
                value.optBoolean("identity_verified") && it.isNotBlank() && it != "null"
            }
            decodeAdd(occurrences, result, "hearing", RecordCodec.payload(proposed), value, external)
        }
        val events = calendar.optJSONArray("source_events") ?: JSONArray()
        if (events.length() > 12_000) throw ValidationException("Слишком много строк хронологии")
        for (index in 0 until events.length()) {
            val value = events.getJSONObject(index)
            // Rows already reported as hearings are skipped so they don't also appear as events.
            if (value.optBoolean("is_hearing_record")) continue
            val schedule = schedule(value.optJSONObject("schedule"), profileZone)
            // Undated chronology rows are dropped.
            if (schedule.localDate == null) continue
            val proposed = RecordRules.event(CaseEventRecord(
                owner = owner,
                caseId = record.id,
                title = value.optString("title").ifBlank { "Событие суда" },
                schedule = schedule,
                notes = value.optString("notes"),
            ))
            decodeAdd(occurrences, result, "case_event", RecordCodec.payload(proposed), value, null)
        }
        return result
    }

    // The key is the content hash plus a running count, so identical entries still get distinct keys.
    private fun decodeAdd(occurrences: MutableMap<String, Int>, result: MutableList<Incoming>, kind: String, payload: String, source: JSONObject, external: String?) {
        // The external key is part of the hash, so equal payloads with different keys get
        // different digests.
        val identity = JSONObject().put("kind", kind).put("payload", JSONObject(payload)).put("external", external ?: JSONObject.NULL)
        val digest = MessageDigest.getInstance("SHA-256")
            .digest(SyncCodec.canonical(identity).toByteArray())
            .joinToString("") { "%02x".format(it) }
        // The count starts at 1 and is shared across hearings and events, e.g. two identical
        // hearings give ":1" and ":2".
        val occurrence = occurrences.merge(digest, 1, Int::plus)!!
        result.add(Incoming("content:$digest:$occurrence", kind, payload, source, external))
    }

    private fun schedule(value: JSONObject?, profileZone: String?): Schedule {
        // JSON null and blank values are both treated as absent.
        fun text(name: String): String? =
            value?.opt(name)?.takeIf { it != JSONObject.NULL }?.toString()?.takeIf { it.isNotBlank() }
        val offset = (value?.opt("offset_minutes")?.takeIf { it != JSONObject.NULL } as Number?)?.toInt()
        var zone = text("zone_id")
        // An unrecognised basis falls back to UNKNOWN instead of failing.
        var basis = runCatching { ZoneBasis.valueOf(text("zone_basis")?.uppercase() ?: "UNKNOWN") }
            .getOrDefault(ZoneBasis.UNKNOWN)
        // The profile zone is used only when the source gave neither a zone nor an offset;
        // otherwise a source zone or offset with no basis is marked SOURCE.
        if (zone == null && offset == null && !profileZone.isNullOrBlank()) {
            zone = profileZone
            basis = ZoneBasis.OWNER_CONFIRMED
        } else if ((zone != null || offset != null) && basis == ZoneBasis.UNKNOWN) basis = ZoneBasis.SOURCE
        return ScheduleRules.normalize(Schedule(text("local_date"), text("local_time"), zone, offset, basis))
    }

    private data class Incoming(
        val key: String,
        val kind: String,
        val payload: String,
        val source: JSONObject,
        val external: String?,
    )
}
