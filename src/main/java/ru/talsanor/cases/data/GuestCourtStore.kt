/*
 * Turns court responses for cases kept on the phone into reviewable source rows, and applies
 * decisions on those rows to local records. ingest checks a response against the case card, then
 * applies or proposes case details. It decodes hearings and events into content-keyed rows,
 * supersedes rows the court no longer reports and, in automatic mode, calls decide itself. reviews
 * lists pending rows, and decide turns one into an added, linked, skipped or applied record with a
 * history entry. Each row carries a version that a decision must match, so a decision on an
 * outdated proposal fails. transfer and details read stored rows and requests to describe cases
 * for use elsewhere.
 */
package ru.talsanor.cases.data

import java.io.IOException
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import ru.talsanor.cases.domain.AppSnapshot
import ru.talsanor.cases.domain.CaseEventRecord
import ru.talsanor.cases.domain.CaseRecord
import ru.talsanor.cases.domain.CourtRequest
import ru.talsanor.cases.domain.GuestCourtReview
import ru.talsanor.cases.domain.GuestEventTransferBinding
import ru.talsanor.cases.domain.GuestSourceTransfer
import ru.talsanor.cases.domain.HearingRecord
import ru.talsanor.cases.domain.HearingStatus
import ru.talsanor.cases.domain.HistoryChange
import ru.talsanor.cases.domain.HistoryEntry
import ru.talsanor.cases.domain.RecordRules
import ru.talsanor.cases.domain.RemoteEntity
import ru.talsanor.cases.domain.Schedule
import ru.talsanor.cases.domain.ScheduleRules
import ru.talsanor.cases.domain.SourceUpdateMode
import ru.talsanor.cases.domain.StaleRevisionException
import ru.talsanor.cases.domain.ValidationException
import ru.talsanor.cases.domain.ZoneBasis
import ru.talsanor.cases.domain.newId
import ru.talsanor.cases.domain.requireUuid

/**
 * Every query and written row is scoped by owner, which also serves as the id of the profile
 * record read in ingest. clock supplies the millisecond timestamps stamped on rows and history
 * entries.
 */
class GuestCourtStore(
    private val dao: LocalDao,
    private val owner: String,
    private val clock: () -> Long,
) {
    // Checks a court response against the stored case card and records its calendar as source rows.
    @Throws(IOException::class, NoSuchAlgorithmException::class, JSONException::class)
    suspend fun ingest(record: CaseRecord, request: CourtRequest, response: JSONObject, acceptAllNew: Boolean = false) {
        // These rejections happen before anything is written, so a missing, incomplete or failed
        // response leaves stored data untouched.
        val calendar = response.optJSONObject("calendar") ?: throw ValidationException("Полная хронология ещё не получена")
        if (!calendar.optBoolean("complete") || response.optString("status") != "succeeded")
            throw ValidationException("Неполный ответ не меняет календарь")
        val cardSource = record.sourceUrl ?: throw ValidationException("В деле нет ссылки суда")
        val values = response.optJSONObject("values") ?: throw ValidationException("Номер дела не подтверждён источником")
        val confirmedNumber = values.optString("number").takeIf(String::isNotBlank) ?: throw ValidationException("Номер дела не подтверждён источником")
        val resultSource = response.optString("source_url")
        // The response must be bound, with the confirmed number, to both the URL the request was
        // made for and the card's current URL. The calendar must also come from the same URL as
        // the response, so a response for a link the card no longer has is refused.
        if (!guestSourceBound(request.sourceUrl, resultSource, confirmedNumber) || !guestSourceBound(cardSource, resultSource, confirmedNumber)
            || calendar.optString("source_url") != resultSource)
            throw ValidationException("Ответ относится к другой карточке суда. Данные сохранены")
        // The current request is excluded, so previous describes what the court reported before
        // this response.
        val previous = previousValues(record, request.id)
        // renumbered is true when the local number still equals the previous court number, so a
        // new court number is taken as a renumbering. Example: previous "A-15", local "A-15", new
        // "B-7" gives numberMatches false but renumbered true, and ingest continues.
        val renumbered = previous?.optString("number")?.takeIf(String::isNotBlank)?.let { guestCaseNumber(it) == guestCaseNumber(record.number) } ?: false
        // A blank local number accepts any court number; otherwise the normalized local number
        // must equal the confirmed number or one of the court's listed aliases.
        val numberMatches = record.number.isBlank() || guestCaseNumber(record.number) == guestCaseNumber(confirmedNumber) ||
            values.optJSONArray("number_aliases")?.let { aliases -> (0 until aliases.length()).any { guestCaseNumber(aliases.getString(it)) == guestCaseNumber(record.number) } } ?: false
        if (!numberMatches && !renumbered) throw ValidationException("Номер дела не совпадает с карточкой суда. Проверьте номер и ссылку")
        val guestProfile = dao.record(owner, owner)?.let { RecordCodec.profile(it) } ?: throw ValidationException("Профиль не найден")
        // AUTO mode, like acceptAllNew, applies case details at once and lets ingest decide
        // calendar rows itself; otherwise both wait in pending rows.
        val auto = guestProfile.sourceUpdateMode == SourceUpdateMode.AUTO
        // metadata is called with automatic set, so every non-blank court value is proposed; in
        // manual mode the proposal goes to a review row instead of the record.
        val proposed = metadata(record, values, previous, true)
        val updated = if (auto || acceptAllNew) applyMetadata(record, proposed, "Автоматически обновлены сведения дела с сайта суда") else record
        metadataReview(record, proposed, request, auto || acceptAllNew)
        // Hearings are decoded from updated, so in automatic mode they carry the freshly applied
        // court and instance.
        val incoming = decode(calendar, updated, guestProfile.defaultTimezone)
        // Source rows of this card, without the row of the case itself.
        val existing = dao.guestSourceRows(owner).filter { it.caseId == record.id && it.sourceUrl == cardSource && it.kind != "case" }
        // Accepting everything as new is allowed only while the case has no live hearing or event;
        // otherwise each date needs a manual match. This check runs after case details were
        // handled above.
        if (acceptAllNew && dao.records(owner).any { !it.deleted && it.parentId == record.id && it.kind in setOf("hearing", "case_event") })
            throw ValidationException("Для существующих дат нужно сопоставление")
        val keys = incoming.map { it.key }.toSet()
        // Pending rows that the new calendar no longer contains are superseded.
        for (stale in existing.filter { it.phase == "pending" && it.rowKey !in keys }) {
            dao.putGuestSourceRow(stale.copy(version = stale.version + 1, phase = "superseded", updatedAtMillis = clock()))
        }
        for (next in incoming) {
            // singleOrNull gives null when two rows share a key, and the entry is then treated as
            // new with a fresh id.
            val prior = existing.singleOrNull { it.rowKey == next.key }
            // Rows already applied or skipped keep their decision; a repeated entry never reopens
            // them.
            if (prior?.phase in setOf("applied", "skipped")) {
                if (prior != null && prior.phase == "applied" && next.kind == "case_event") {
                    // Remember which source event the applied event was transferred from.
                    val stored = JSONObject(prior.rawJson)
                    val bindings = transferPairs(stored).toMutableList()
                    // The pair joins the calendar's source_key with the key of this source event.
                    // Blank parts are not recorded and an existing pair is not added twice, so
                    // repeated ingests leave the bindings unchanged.
                    val pair = calendar.optString("source_key") to next.source.optString("key")
                    if (pair.first.isNotBlank() && pair.second.isNotBlank() && pair !in bindings) bindings += pair
                    stored.put("transfer_bindings", JSONArray(bindings.map { (sourceKey, contentKey) ->
                        JSONObject().put("source_key", sourceKey).put("content_key", contentKey)
                    }))
                    dao.putGuestSourceRow(prior.copy(rawJson = stored.toString()))
                }
                continue
            }
            // raw keeps the court's source object, the proposed payload and the calendar's
            // identity fields, which review, transfer and the external-key matching below read
            // back.
            val raw = JSONObject().put("source", next.source).put("proposed", JSONObject(next.payload))
                .put("external_event_key", next.external ?: JSONObject.NULL)
                .put("source_key", calendar.optString("source_key"))
                .put("snapshot_hash", calendar.optString("snapshot_hash"))
                .put("received_at", calendar.optString("received_at")).toString()
            // suggestion points the review at the record that an earlier applied row with the same
            // verified external key was linked to.
            val suggestion = next.external?.let { external ->
                existing.firstOrNull { it.phase == "applied" && JSONObject(it.rawJson).optString("external_event_key") == external }?.targetId
            }
            // Version rises only when the proposal differs or the row left the pending phase.
            // Example: a pending row at version 3 with the same payload stays at 3; a superseded
            // row at version 3 returns pending at 4; a new row starts at 1. An unchanged repeat
            // therefore does not invalidate a decision the owner is about to send.
            val changed = prior != null && (prior.phase != "pending" ||
                JSONObject(prior.rawJson).getJSONObject("proposed").toString() != JSONObject(next.payload).toString())
            val row = GuestSourceRowEntity(owner, prior?.id ?: newId(), record.id, cardSource, next.key, next.kind, request.id,
                if (prior == null) 1L else prior.version + (if (changed) 1 else 0), raw, "pending", suggestion, null, clock())
            dao.putGuestSourceRow(row)
            if (acceptAllNew) {
                // decide receives the version just written, so its version check passes.
                decide(row.id, row.version, "add", null, null, true)
            } else if (auto) {
                // Link to an existing record when the match is unambiguous, otherwise add a new one.
                val applied = existing.filter { it.phase == "applied" && it.kind == next.kind && it.targetId != null }
                // exact lists the distinct local records already linked to this verified external
                // key.
                val exact = next.external?.let { external ->
                    applied.filter { JSONObject(it.rawJson).optString("external_event_key") == external }.mapNotNull { it.targetId }.distinct()
                } ?: emptyList()
                val records = dao.records(owner).filter { !it.deleted && it.kind == next.kind && it.parentId == record.id }
                // equivalent ignores notes, and for hearings also court and instance, which decide
                // keeps from the local record anyway.
                val same = records.filter { equivalent(next.kind, it.payload, next.payload) }
                // A single earlier link wins. The row is linked to that record if it is still a
                // live child of the same kind; if the record is gone, the row stays pending.
                if (exact.size == 1) {
                    val target = records.singleOrNull { it.id == exact.single() }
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

    /**
     * Collects the (source key, content key) pairs recorded for an applied event: first the pair
     * from the row's own calendar key and source event key, then every pair in transfer_bindings,
     * without duplicates. Example: source_key "S1", source.key "e5" and bindings [(S1, e5), (S2,
     * e9)] give [(S1, e5), (S2, e9)].
     */
    private fun transferPairs(root: JSONObject): List<Pair<String, String>> {
        val pairs = mutableListOf<Pair<String, String>>()
        val single = root.optString("source_key")
        val content = root.optJSONObject("source")?.optString("key").orEmpty()
        if (single.isNotBlank() && content.isNotBlank()) pairs += single to content
        root.optJSONArray("transfer_bindings")?.let { bindings ->
            for (i in 0 until bindings.length()) bindings.getJSONObject(i).let {
                pairs += it.optString("source_key") to it.optString("content_key")
            }
        }
        return pairs.distinct()
    }

    /**
     * Builds, for a phone-local snapshot of this owner, the list of court bindings of its applied
     * events. The snapshot must match local storage exactly: any live event whose revision or
     * payload differs makes the snapshot stale, and the transfer must be opened again.
     */
    suspend fun transfer(source: AppSnapshot): GuestSourceTransfer {
        if (source.ownerId != owner || source.syncSummary.connected) {
            throw ValidationException("Источник должен быть локальными делами телефона")
        }
        val localRecords = dao.records(owner).associateBy { it.id }
        // Deleted events in the snapshot are ignored; every other one must still exist locally as
        // a live case_event with the same revision and encoded payload.
        val fresh = source.events.filterNot { it.deleted }.all {
            val row = localRecords[it.id]
            row != null && !row.deleted && row.kind == "case_event" &&
                row.revision == it.revision && row.payload == RecordCodec.payload(it)
        }
        if (!fresh) throw StaleRevisionException("Локальные дела изменились. Откройте перенос заново")
        val events = source.events.filterNot { it.deleted }.associateBy { it.id }
        val cases = source.cases.associateBy { it.id }
        // Only applied event rows whose target is a live event of the snapshot are reported;
        // hearings and pending or skipped rows are left out.
        val activeRows = dao.guestSourceRows(owner).filter {
            it.kind == "case_event" && it.phase == "applied" && events.containsKey(it.targetId)
        }

        return GuestSourceTransfer(owner, activeRows.map { row ->
                val pairs = transferPairs(JSONObject(row.rawJson))
                val pair = pairs.singleOrNull()
                // Reasons are checked in order: a case missing from the snapshot or with another
                // link, then several pairs, then none. A null reason means the single pair can be
                // used; with the first reason the single pair is still passed along.
                val reason = when {
                    cases[row.caseId]?.sourceUrl != row.sourceUrl ->
                        "Ссылка локального дела изменилась. Обновите дело с сайта суда перед переносом"
                    pairs.size > 1 ->
                        "Несколько событий суда сопоставлены одной записи. Уточните события перед переносом"
                    pair == null ->
                        "Обновите локальное дело с сайта суда перед переносом: у события нет подтверждённой привязки"
                    else -> null
                }
                // targetId is non-null here because the filter above kept only rows whose target
                // is an id of a snapshot event.
                GuestEventTransferBinding(row.caseId, requireNotNull(row.targetId),
                    row.sourceUrl, pair?.first, pair?.second, reason)
            }
        )
    }

    // Values of the newest completed court response for this case that is still bound to its source link.
    private suspend fun previousValues(record: CaseRecord, exclude: String? = null): JSONObject? {
        // Without a source link no earlier response can be tied to the case, so metadata gets no
        // previous values and ingest cannot treat a number change as a renumbering.
        val url = record.sourceUrl ?: return null
        // Sorting newest first and taking the first match yields the latest qualifying response.
        return dao.courtRequests(owner)
            .sortedByDescending { it.updatedAtMillis }
            .asSequence()
            .filter {
            // Succeeded and consumed requests both count. Responses that fail to parse, are
            // incomplete, lack values, or are bound to another link or number are passed over for
            // the next older one.
            it.id != exclude && it.caseId == record.id && it.phase in setOf("succeeded", "consumed")
        }.mapNotNull { request ->
            val response = runCatching { request.responseJson?.let(::JSONObject) }.getOrNull()
            val calendar = response?.optJSONObject("calendar")
                ?.takeIf { it.optBoolean("complete") && response.optString("status") == "succeeded" }
                ?: return@mapNotNull null
            val values = response.optJSONObject("values") ?: return@mapNotNull null
            values.takeIf {
                guestSourceBound(url, response.optString("source_url"), values.optString("number"))
            }
        }.firstOrNull()
    }

    private fun metadataText(values: JSONObject, automatic: Boolean, previous: JSONObject?, key: String, fallback: String): String {
        // Blank values and the literal text "null" count as missing and keep the local value.
        // Outside automatic mode a non-blank local value that differs from the previous court
        // value is kept. Example: previous court "X", local "Y", new court "Z" gives "Y" when not
        // automatic and "Z" when automatic; local "X" gives "Z" in both.
        val value = values.optString(key).takeIf { it.isNotBlank() && it != "null" } ?: return fallback
        return if (!automatic && fallback.isNotBlank() && fallback != previous?.optString(key)) fallback else value
    }

    private fun JSONObject?.stringArray(key: String): List<String>? {
        // A missing object or array gives null, so a missing previous list never equals a
        // non-empty local one.
        val array = this?.optJSONArray(key) ?: return null
        return List(array.length()) { array.getString(it) }
    }

    /**
     * Same rule as metadataText for lists: an empty court list keeps the local list, and outside
     * automatic mode a non-empty local list that differs from the previous court list survives.
     * Lists compare by order and content.
     */
    private fun metadataPeople(values: JSONObject, automatic: Boolean, previous: JSONObject?, key: String, fallback: List<String>): List<String> {
        val value = values.stringArray(key).orEmpty()
        if (value.isEmpty()) return fallback
        val changed = !automatic && fallback.isNotEmpty() && fallback != previous.stringArray(key)
        return if (changed) fallback else value
    }

    private fun metadata(
        record: CaseRecord,
        values: JSONObject,
        previous: JSONObject?,
        automatic: Boolean
    ): CaseRecord {
        // Roles the court does not mention stay as they are. A reported role replaces the local
        // one when the court list is non-empty and the mode is automatic, the local list is empty,
        // or the local list still equals the previous court list.
        val roles = record.partyRoles.toMutableMap()
        val incomingRoles = values.optJSONObject("party_roles")
        val previousRoles = previous?.optJSONObject("party_roles")
        incomingRoles?.keys()?.forEach { key ->
            val current = roles[key].orEmpty()
            val incoming = incomingRoles.stringArray(key).orEmpty()
            if (incoming.isNotEmpty() && (automatic || current.isEmpty() || current == previousRoles.stringArray(key))) {
                roles[key] = incoming
            }
        }
        val number = metadataText(values, automatic, previous, "number", record.number)
        // Every number other than the chosen one is kept as an alias: old aliases, court aliases,
        // the court number and the former local number. Example: local "12/3" with court "12-3"
        // chosen makes "12/3" an alias. Blanks and the chosen number are dropped, so the current
        // number never appears among its own aliases.
        val aliases = (record.numberAliases + values.stringArray("number_aliases").orEmpty() +
            listOf(values.optString("number")) + listOfNotNull(record.number.takeIf { it.isNotBlank() && it != number }))
            .filter { it.isNotBlank() && it != number }
            .distinct()
        // The merged copy passes through RecordRules.case before it is compared or stored.
        return RecordRules.case(record.copy(
            number = number,
            court = metadataText(values, automatic, previous, "court", record.court),
            instance = metadataText(values, automatic, previous, "instance", record.instance),
            plaintiffs = metadataPeople(values, automatic, previous, "plaintiffs", record.plaintiffs),
            defendants = metadataPeople(values, automatic, previous, "defendants", record.defendants),
            numberAliases = aliases,
            partyRoles = roles
        ))
    }

    private suspend fun applyMetadata(
        record: CaseRecord,
        changed: CaseRecord,
        summary: String,
    ): CaseRecord {
        // An unchanged proposal, judged by encoded payload, writes neither a new revision nor a
        // history entry and returns the record passed in.
        if (RecordCodec.payload(changed) == RecordCodec.payload(record)) return record
        // The stored entity is read again so the new revision follows the stored one; only its
        // payload is replaced by the changed case.
        val current = dao.record(owner, record.id) ?: throw ValidationException("Дело не найдено")
        val next = current.copy(
            revision = current.revision + 1,
            payload = RecordCodec.payload(changed),
        )
        dao.putRecord(next)
        // The history entry lists field changes between the stored and new payloads, plus a
        // source_update change naming the case's source link.
        dao.insertHistory(RecordCodec.history(HistoryEntry(
            ownerId = owner,
            entityKind = "case",
            entityId = record.id,
            caseId = record.id,
            entityRevision = next.revision,
            atMillis = clock(),
            summary = summary,
            changes = RecordCodec.changes("case", current.payload, next.payload) + HistoryChange(
                "source_update",
                "Источник и получение",
                null,
                record.sourceUrl,
            ),
        )))
        return RecordCodec.case(next)
    }

    private suspend fun metadataReview(
        record: CaseRecord,
        proposed: CaseRecord,
        request: CourtRequest,
        apply: Boolean,
    ) {
        // Only case-detail rows for the current link are considered; rows from an earlier link are
        // left alone.
        val rows = dao.guestSourceRows(owner).filter {
            it.caseId == record.id && it.sourceUrl == record.sourceUrl && it.kind == "case"
        }
        val payload = RecordCodec.payload(proposed)
        // Review rows are keyed by a SHA-256 of the canonical proposed payload.
        val digest = MessageDigest.getInstance("SHA-256")
            .digest(SyncCodec.canonical(JSONObject(payload)).toByteArray())
            .joinToString("") { "%02x".format(it) }
        val key = "metadata:$digest"
        // A pending proposal is superseded when details are applied directly, when it proposes
        // something other than the new proposal, or when the new proposal changes nothing. A
        // pending row with the same key survives, so a repeated response keeps the owner's open
        // proposal and its version.
        for (row in rows.filter { it.phase == "pending" && (apply || it.rowKey != key || payload == RecordCodec.payload(record)) }) {
            dao.putGuestSourceRow(row.copy(
                version = row.version + 1,
                phase = "superseded",
                updatedAtMillis = clock(),
            ))
        }
        if (apply || payload == RecordCodec.payload(record)) return
        // A proposal already applied, skipped or pending under this key is not raised again, so a
        // proposal the owner skipped stays skipped when the court repeats it.
        if (rows.any { it.rowKey == key && it.phase in setOf("applied", "skipped", "pending") }) return
        // Throws if the case has no source URL; versions start at 1. A superseded row with the same
        // key keeps its id and takes the next version, as in ingest.
        val prior = rows.singleOrNull { it.rowKey == key }
        // The target is the case itself, which decide requires as the target of apply.
        dao.putGuestSourceRow(GuestSourceRowEntity(
            owner,
            prior?.id ?: newId(),
            record.id,
            requireNotNull(record.sourceUrl),
            key,
            "case",
            request.id,
            if (prior == null) 1L else prior.version + 1,
            JSONObject().put("proposed", JSONObject(payload)).toString(),
            "pending",
            record.id,
            null,
            clock(),
        ))
    }

    /**
     * Drops the fields that decide keeps from the local record, so a court entry and a local one
     * that differ only there count as the same.
     */
    private fun equivalentFields(kind: String, value: String): JSONObject =
        JSONObject(value).apply {
            remove("notes")
            if (kind == "hearing") {
                remove("court")
                remove("instance")
            }
        }

    private fun equivalent(kind: String, first: String, second: String): Boolean =
        SyncCodec.same(equivalentFields(kind, first), equivalentFields(kind, second))

    /**
     * Lists pending proposals for one case, or for all when caseId is null. Rows whose case is
     * deleted or whose link differs from the case's current link are hidden, though they stay
     * pending in storage.
     */
    suspend fun reviews(caseId: String?): List<GuestCourtReview> {
        val records = dao.records(owner).filter { it.kind == "case" && !it.deleted }
            .associateBy { it.id }
        return dao.guestSourceRows(owner)
            .filter {
                it.phase == "pending" &&
                    (caseId == null || it.caseId == caseId) &&
                    records[it.caseId]?.let { source -> RecordCodec.case(source).sourceUrl == it.sourceUrl } == true
            }
            .map(::review)
    }

    /**
     * Applies one owner or automatic decision to a pending row; version must equal the row's
     * current version. skip only marks the row; apply is for case-detail rows and rewrites the
     * case; add creates a record with the row's id; link rewrites the chosen record. Record
     * changes come with a history entry, and the row becomes applied with the decision stored.
     */
    suspend fun decide(
        id: String,
        version: Long,
        action: String,
        targetId: String?,
        targetRevision: Long?,
        automatic: Boolean = false
    ) {
        requireUuid(id)
        if (action !in setOf("add", "link", "skip", "apply")) throw ValidationException("Неизвестное решение")
        val row = dao.guestSourceRow(owner, id) ?: throw ValidationException("Предложение не найдено")
        // The decision text holds every argument except automatic; it is stored on the row and
        // compared when a decision is repeated.
        val decision = org.json.JSONObject()
            .put("version", version).put("action", action)
            .put("target_id", targetId ?: org.json.JSONObject.NULL)
            .put("target_revision", targetRevision ?: org.json.JSONObject.NULL)
            .toString()
        // The same decision was already recorded: repeating it changes nothing.
        if (row.phase in setOf("applied", "skipped") && row.decisionJson == decision) return
        // Any other decision on a row that is no longer pending, or on an older version, is
        // refused.
        if (row.phase != "pending" || row.version != version) {
            throw StaleRevisionException("Сведения суда изменились. Откройте актуальное предложение")
        }
        val caseRow = dao.record(owner, row.caseId)
            ?.takeIf { it.kind == "case" && !it.deleted }?.let { RecordCodec.case(it) }
            ?: throw ValidationException("Дело удалено")
        // A row made under an earlier link cannot be decided once the case's link has changed.
        if (row.sourceUrl != caseRow.sourceUrl) throw StaleRevisionException("Ссылка дела изменилась")
        if (action == "skip") {
            if (targetId != null || targetRevision != null) throw ValidationException("Для пропуска не выбирайте запись")
            dao.putGuestSourceRow(
                row.copy(
                    phase = "skipped",
                    decisionJson = decision,
                    updatedAtMillis = clock()
                )
            )
            return
        }
        if (row.kind == "case") {
            // Case rows accept only apply, aimed at the case at its current revision; a case
            // edited since the proposal was shown is refused.
            if (action != "apply" || targetId != caseRow.id || targetRevision != caseRow.revision) {
                throw StaleRevisionException("Дело уже изменилось. Откройте актуальное предложение")
            }
            val review = review(row)
            // The proposal is decoded from the stored row, so the applied values are those the
            // owner saw.
            val proposal = review.proposedCase ?: throw ValidationException("Неполные реквизиты дела")
            applyMetadata(caseRow, caseRow.copy(
                number = proposal.number,
                court = proposal.court,
                instance = proposal.instance,
                plaintiffs = proposal.plaintiffs,
                defendants = proposal.defendants,
                numberAliases = proposal.numberAliases,
                partyRoles = proposal.partyRoles
            ), "Сведения дела с сайта суда подтверждены владельцем")
            dao.putGuestSourceRow(row.copy(phase = "applied", targetId = caseRow.id, decisionJson = decision, updatedAtMillis = clock()))
            return
        }
        if (action == "apply") throw ValidationException("Для события выберите добавление или сопоставление")
        if (action == "add" && (targetId != null || targetRevision != null)) {
            throw ValidationException("Добавление не заменяет существующую запись")
        }
        // An added record takes the row's id, so adding the same row a second time finds that
        // record and fails below.
        val id = if (action == "add") row.id else requireUuid(targetId ?: throw ValidationException("Выберите запись для сопоставления"))
        val current = dao.record(owner, id)
        if (action == "add" && current != null) {
            throw ValidationException("Такая локальная запись уже существует")
        }
        // A link target must be a live record of the same kind, under the same case and at the
        // revision the owner saw.
        if (action == "link" &&
            (current == null || current.deleted || current.kind != row.kind || current.parentId != row.caseId || current.revision != targetRevision)
        ) {
            throw StaleRevisionException("Выбранная запись уже изменилась")
        }
        val review = review(row)
        // New records start at revision 1 and linked ones advance by one; for example, linking to
        // a hearing at revision 4 writes revision 5.
        val revision = (current?.revision ?: 0L) + 1L
        // Local court, instance and notes win; blank place and result fall back to the local record.
        val payload = if (row.kind == "hearing") {
            val old = current?.let<RecordEntity, HearingRecord>(RecordCodec::hearing)
            val proposal = requireNotNull(review.proposedHearing)
            RecordCodec.payload(
                RecordRules.hearing(
                    proposal.copy(
                        id = id,
                        revision = revision,
                        court = old?.court?.takeIf(String::isNotBlank) ?: proposal.court,
                        instance = old?.instance?.takeIf(String::isNotBlank) ?: proposal.instance,
                        place = proposal.place.ifBlank { old?.place.orEmpty() },
                        notes = old?.notes ?: proposal.notes,
                        resultText = proposal.resultText.ifBlank { old?.resultText.orEmpty() }
                    )
                )
            )
        } else {
            val old = current?.let<RecordEntity, CaseEventRecord>(RecordCodec::event)
            val proposal = requireNotNull(review.proposedEvent)
            RecordCodec.payload(
                RecordRules.event(
                    proposal.copy(
                        id = id,
                        revision = revision,
                        notes = old?.notes ?: proposal.notes
                    )
                )
            )
        }
        // If the merged payload equals the stored one, the row is only marked applied, with no new
        // revision and no history entry.
        if (current != null && SyncCodec.same(org.json.JSONObject(current.payload), org.json.JSONObject(payload))) {
            dao.putGuestSourceRow(
                row.copy(
                    phase = "applied",
                    targetId = id,
                    decisionJson = decision,
                    updatedAtMillis = clock()
                )
            )
            return
        }
        val entity = RecordEntity(owner, id, row.kind, row.caseId, revision, false, payload)
        dao.putRecord(entity)
        val now = clock()
        val entryId = newId()
        // The summary tells automatic decisions apart from owner additions and owner
        // confirmations.
        val summary = when {
            automatic -> "Автоматически применены сведения сайта суда"
            action == "add" -> "Добавлено по сведениям сайта суда"
            else -> "Изменение суда подтверждено владельцем"
        }
        val changes = RecordCodec.changes(row.kind, current?.payload, payload) + HistoryChange(
            "source_update", "Источник и получение", null, row.sourceUrl
        )
        dao.insertHistory(
            RecordCodec.history(
                HistoryEntry(
                    id = entryId, ownerId = owner, entityKind = row.kind, entityId = id,
                    caseId = row.caseId, entityRevision = revision, atMillis = now,
                    summary = summary, changes = changes
                )
            )
        )
        dao.putGuestSourceRow(row.copy(phase = "applied", targetId = id, decisionJson = decision, updatedAtMillis = clock()))
    }

    /**
     * Builds a source_case_details entity for each live case that has a completed court response
     * tied to its current link; cases without one are omitted. Requests are tried in the order of
     * GuestCourtStoreDetailsComparator, and the first qualifying one is used.
     */
    suspend fun details(): List<RemoteEntity> {
        val requests = dao.courtRequests(owner).sortedWith(GuestCourtStoreDetailsComparator())
        val cases = dao.records(owner).filter { it.kind == "case" && !it.deleted }.map(RecordCodec::case)
        return cases.mapNotNull { item ->
            val response = requests.firstNotNullOfOrNull { request ->
                request.takeIf { it.caseId == item.id && (it.phase == "succeeded" || it.phase == "consumed") }
                    ?.responseJson
                    ?.let { runCatching { JSONObject(it) }.getOrNull() }
                    ?.takeIf { value ->
                        val calendar = value.optJSONObject("calendar") ?: return@takeIf false
                        // A response qualifies when it parses, has a complete calendar, and either
                        // the request URL or the response URL equals the case's link.
                        calendar.optBoolean("complete") &&
                            setOf(request.sourceUrl, value.optString("source_url")).contains(item.sourceUrl)
                    }
            } ?: return@mapNotNull null
            val calendar = response.getJSONObject("calendar")
            // Missing arrays are sent as empty ones, so source_check always has both keys.
            val sourceEvents = calendar.optJSONArray("source_events") ?: JSONArray()
            val sourceDetails = response.optJSONArray("source_details") ?: JSONArray()
            RemoteEntity("source_case_details", JSONObject()
                .put("id", item.id)
                .put("source_url", item.sourceUrl)
                .put("source_check", JSONObject().put("source_events", sourceEvents).put("source_details", sourceDetails))
                .toString())
        }
    }

    /**
     * The proposal is decoded through a temporary entity at revision 0 with the row's id; only the
     * field matching the row's kind is filled, and the others stay null.
     */
    private fun review(row: GuestSourceRowEntity): GuestCourtReview {
        val proposed = JSONObject(row.rawJson).getJSONObject("proposed").toString()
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
            row.kind.takeIf { it == "case" }?.let { RecordCodec.case(record) },
        )
    }

    /**
     * Hearings are read from observations first, then events from source_events. One occurrence
     * counter spans both lists, so every key is unique within the result.
     */
    private fun decode(calendar: JSONObject, record: CaseRecord, profileZone: String?): List<Incoming> {
        val result = ArrayList<Incoming>()
        val occurrences = mutableMapOf<String, Int>()
        val observations = calendar.optJSONArray("observations") ?: JSONArray()
        // Oversized lists are refused before any row is built.
        if (observations.length() > 4096) throw ValidationException("Слишком много заседаний в ответе")
        for (index in 0 until observations.length()) {
            val value = observations.getJSONObject(index)
            // Observations without a kind count as hearings.
            if (value.optString("kind", "hearing") != "hearing") continue
            val schedule = schedule(value.optJSONObject("schedule"), profileZone)
            // An explicit cancel wins over any status text; held and completed both mean HELD, and
            // a missing or other status gives UNKNOWN.
            val status = when {
                value.optBoolean("explicit_cancel") -> HearingStatus.CANCELLED
                value.optString("status") == "held" -> HearingStatus.HELD
                value.optString("status") == "completed" -> HearingStatus.HELD
                value.optString("status") == "planned" -> HearingStatus.PLANNED
                else -> HearingStatus.UNKNOWN
            }
            // Court and instance are taken from the case record passed in.
            val proposed = RecordRules.hearing(HearingRecord(
                ownerId = owner,
                caseId = record.id,
                court = record.court,
                instance = record.instance,
                schedule = schedule,
                status = status,
                place = value.optString("place"),
                resultText = value.optString("result_text"),
            ))
            // Only a verified key that is non-blank and not the text "null" counts as external,
            // which ingest then uses for matching.
            val external = value.optString("external_event_key").takeIf {
                value.optBoolean("identity_verified") && it.isNotBlank() && it != "null"
            }
            decodeAdd(occurrences, result, "hearing", RecordCodec.payload(proposed), value, external)
        }
        val events = calendar.optJSONArray("source_events") ?: JSONArray()
        if (events.length() > 12_000) throw ValidationException("Слишком много строк хронологии")
        for (index in 0 until events.length()) {
            val value = events.getJSONObject(index)
            // Entries flagged as hearing records are skipped because hearings come from
            // observations; entries without a local date are skipped as well.
            if (value.optBoolean("is_hearing_record")) continue
            val schedule = schedule(value.optJSONObject("schedule"), profileZone)
            if (schedule.localDate == null) continue
            val proposed = RecordRules.event(CaseEventRecord(
                ownerId = owner,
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
        val identity = JSONObject().put("kind", kind).put("payload", JSONObject(payload)).put("external", external ?: JSONObject.NULL)
        val digest = MessageDigest.getInstance("SHA-256")
            .digest(SyncCodec.canonical(identity).toByteArray())
            .joinToString("") { "%02x".format(it) }
        // merge starts each digest at 1 and adds 1 per repeat, so it never yields null here.
        // Example: two identical events give keys content:<digest>:1 and content:<digest>:2. The
        // external key is part of the hashed identity, so equal payloads with different verified
        // keys get different digests.
        val occurrence = occurrences.merge(digest, 1, Int::plus)!!
        result.add(Incoming("content:$digest:$occurrence", kind, payload, source, external))
    }

    private fun schedule(value: JSONObject?, profileZone: String?): Schedule {
        // A missing field, a JSON null and blank text are all treated as absent.
        fun text(name: String): String? =
            value?.opt(name)?.takeIf { it != JSONObject.NULL }?.toString()?.takeIf { it.isNotBlank() }
        val offset = (value?.opt("offset_minutes")?.takeIf { it != JSONObject.NULL } as Number?)?.toInt()
        var zone = text("zone_id")
        // A missing or unrecognized zone_basis becomes UNKNOWN instead of failing.
        var basis = runCatching { ZoneBasis.valueOf(text("zone_basis")?.uppercase() ?: "UNKNOWN") }
            .getOrDefault(ZoneBasis.UNKNOWN)
        // With neither zone nor offset from the court, the owner's profile zone is used and marked
        // owner-confirmed. A court zone or offset without a basis is marked as coming from the
        // source; for example, offset 180 with no basis gives SOURCE.
        if (zone == null && offset == null && !profileZone.isNullOrBlank()) {
            zone = profileZone
            basis = ZoneBasis.OWNER_CONFIRMED
        } else if ((zone != null || offset != null) && basis == ZoneBasis.UNKNOWN) basis = ZoneBasis.SOURCE
        // ScheduleRules.normalize has the final say on the combined schedule.
        return ScheduleRules.normalize(Schedule(text("local_date"), text("local_time"), zone, offset, basis))
    }

    /**
     * One decoded calendar entry. key becomes the row key, payload is the encoded proposed record,
     * source is the raw court entry, and external is the verified external key or null.
     */
    private data class Incoming(
        val key: String,
        val kind: String,
        val payload: String,
        val source: JSONObject,
        val external: String?,
    )
}
