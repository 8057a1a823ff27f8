package ru.talsanor.cases.data

import java.io.IOException
import java.security.NoSuchAlgorithmException
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import ru.talsanor.cases.domain.CaseRecord
import ru.talsanor.cases.domain.CourtRequest
import ru.talsanor.cases.domain.SourceUpdateMode
import ru.talsanor.cases.domain.ValidationException
import ru.talsanor.cases.domain.newId

/**
 * Records court responses for one owner's cases; clock() supplies every updatedAt written here.
 */
class GuestCourtStore(
    private val dao: LocalDao,
    private val owner: String,
    private val clock: () -> Long,
) {
    // Checks a court response against the stored case card and records its calendar as source rows.
    @Throws(IOException::class, NoSuchAlgorithmException::class, JSONException::class)
    suspend fun ingest(record: CaseRecord, request: CourtRequest, response: JSONObject, acceptAllNew: Boolean = false) {
        val calendar = response.optJSONObject("calendar") ?: throw ValidationException("Полная хронология ещё не получена")
        // Only a complete calendar from a succeeded response is used, so a partial answer throws
        // before any row is written.
        if (!calendar.optBoolean("complete") || response.optString("status") != "succeeded")
            throw ValidationException("Неполный ответ не меняет календарь")
        val cardSource = record.sourceUrl ?: throw ValidationException("В деле нет ссылки суда")
        val values = response.optJSONObject("values") ?: throw ValidationException("Номер дела не подтверждён источником")
        val source = values.optString("number").takeIf(String::isNotBlank) ?: throw ValidationException("Номер дела не подтверждён источником")
        val resultSource = response.optString("source_url")
        // The result must be bound to both the request URL and the card URL, and the calendar must
        // come from the same source_url as the response.
        if (!guestSourceBound(request.sourceUrl, resultSource, source) || !guestSourceBound(cardSource, resultSource, source)
            || calendar.optString("source_url") != resultSource)
            throw ValidationException("Ответ относится к другой карточке суда. Данные сохранены")
        val previous = previousValues(record, request.id)
        // True when the number this source last reported still matches the card, so a renumbered
        // case from the same source is accepted.
        val renumbered = previous?.optString("number")?.takeIf(String::isNotBlank)?.let { guestCaseNumber(it) == guestCaseNumber(record.number) } ?: false
        // A blank card number, the source number, or any of its aliases counts as a match.
        val card = record.number.isBlank() || guestCaseNumber(record.number) == guestCaseNumber(source) ||
            values.optJSONArray("number_aliases")?.let { aliases -> (0 until aliases.length()).any { guestCaseNumber(aliases.getString(it)) == guestCaseNumber(record.number) } } ?: false
        if (!card && !renumbered) throw ValidationException("Номер дела не совпадает с карточкой суда. Проверьте номер и ссылку")
        val guestProfile = dao.record(owner, owner)?.let { RecordCodec.profile(it) } ?: throw ValidationException("Профиль не найден")
        val auto = guestProfile.sourceUpdateMode == SourceUpdateMode.AUTO
        val proposed = metadata(record, values, previous, true)
        // Metadata changes the record only in AUTO mode or with acceptAllNew; the review is
        // recorded either way.
        val updated = if (auto || acceptAllNew) applyMetadata(record, proposed, "Автоматически обновлены сведения дела с сайта суда") else record
        metadataReview(record, proposed, request, auto || acceptAllNew)
        val incoming = decode(calendar, updated, guestProfile.defaultTimezone)
        // Source rows of this card, without the row of the case itself.
        val existing = dao.guestSourceRows(owner).filter { it.caseId == record.id && it.sourceUrl == cardSource && it.kind != "case" }
        // Adding everything is refused while live hearings or events exist, since they would be
        // duplicated instead of matched.
        if (acceptAllNew && dao.records(owner).any { !it.deleted && it.parentId == record.id && it.kind in setOf("hearing", "case_event") })
            throw ValidationException("Для существующих дат нужно сопоставление")
        val keys = incoming.map { it.key }.toSet()
        // Pending rows that the new calendar no longer contains are superseded.
        for (stale in existing.filter { it.phase == "pending" && it.rowKey !in keys }) {
            dao.putGuestSourceRow(stale.copy(version = stale.version + 1, phase = "superseded", updatedAt = clock()))
        }
        for (next in incoming) {
            val prior = existing.singleOrNull { it.rowKey == next.key }
            // Applied or skipped rows are never reopened by a new calendar.
            if (prior?.phase in setOf("applied", "skipped")) {
                if (prior != null && prior.phase == "applied" && next.kind == "case_event") {
                    // Remember which source event the applied event was transferred from.
                    val stored = JSONObject(prior.rawJson)
                    val bindings = transferPairs(stored).toMutableList()
                    val pair = calendar.optString("source_key") to next.source.optString("key")
                    // Keys are added only when both are non-blank and not already bound, so
                    // repeated ingests leave one pair.
                    if (pair.first.isNotBlank() && pair.second.isNotBlank() && pair !in bindings) bindings += pair
                    stored.put("transfer_bindings", JSONArray(bindings.map { (sourceKey, contentKey) ->
                        JSONObject().put("source_key", sourceKey).put("content_key", contentKey)
                    }))
                    dao.putGuestSourceRow(prior.copy(rawJson = stored.toString()))
                }
                continue
            }
            val raw = JSONObject().put("source", next.source).put("proposed", JSONObject(next.payload))
                .put("external_event_key", next.external ?: JSONObject.NULL)
                .put("source_key", calendar.optString("source_key"))
                .put("snapshot_hash", calendar.optString("snapshot_hash"))
                .put("received_at", calendar.optString("received_at")).toString()
            val suggestion = next.external?.let { external ->
                existing.firstOrNull { it.phase == "applied" && JSONObject(it.rawJson).optString("external_event_key") == external }?.targetId
            }
            // The version rises only for a superseded row or a changed payload: pending version 3
            // with the same payload stays 3.
            val changed = prior != null && (prior.phase != "pending" ||
                JSONObject(prior.rawJson).getJSONObject("proposed").toString() != JSONObject(next.payload).toString())
            val row = GuestSourceRowEntity(owner, prior?.id ?: newId(), record.id, cardSource, next.key, next.kind, request.id,
                if (prior == null) 1L else prior.version + (if (changed) 1 else 0), raw, "pending", suggestion, null, clock())
            dao.putGuestSourceRow(row)
            if (acceptAllNew) {
                decide(row.id, row.version, "add", null, null, true)
            } else if (auto) {
                // Link to an existing record when the match is unambiguous, otherwise add a new one.
                val applied = existing.filter { it.phase == "applied" && it.kind == next.kind && it.targetId != null }
                val exact = next.external?.let { external ->
                    applied.filter { JSONObject(it.rawJson).optString("external_event_key") == external }.mapNotNull { it.targetId }.distinct()
                } ?: emptyList()
                val records = dao.records(owner).filter { !it.deleted && it.kind == next.kind && it.parentId == record.id }
                val same = records.filter { equivalent(next.kind, it.payload, next.payload) }
                // Several records sharing one external key are ambiguous and stay pending.
                if (exact.size == 1) {
                    val target = records.singleOrNull { it.id == exact.single() }
                    // If the linked record was deleted, the row stays pending.
                    if (target != null) decide(row.id, row.version, "link", target.id, target.revision, true)
                } else if (exact.isEmpty()) {
                    if (same.size == 1) {
                        decide(row.id, row.version, "link", same.single().id, same.single().revision, true)
                    } else if (same.isEmpty() && (next.kind == "case_event" || records.isEmpty() || next.external != null)) {
                        decide(row.id, row.version, "add", null, null, true)
                    }
                }
            }
        }
    }

}
