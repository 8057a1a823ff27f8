package ru.talsanor.cases.data

import ru.talsanor.cases.domain.CaseEventRecord
import ru.talsanor.cases.domain.HearingRecord
import ru.talsanor.cases.domain.HistoryChange
import ru.talsanor.cases.domain.HistoryEntry
import ru.talsanor.cases.domain.RecordRules
import ru.talsanor.cases.domain.StaleRevisionException
import ru.talsanor.cases.domain.ValidationException
import ru.talsanor.cases.domain.newId
import ru.talsanor.cases.domain.requireUuid

// Applies owner decisions on court-site proposals to the local case, hearing and event records.
internal class GuestCourtStore(
    private val dao: LocalDao,
    private val owner: String,
    private val clock: () -> Long
) {


    /**
     * Records the owner's decision on one court-site proposal. The version must equal the
     * proposal's current version, and repeating an already recorded decision returns without
     * writing anything.
     */
    suspend fun decide(
        id: String,
        version: Long,
        action: String,
        targetId: String?,
        targetRevision: Long?,
        automatic: Boolean
    ) {
        requireUuid(id)
        if (action !in setOf("add", "link", "skip", "apply")) throw ValidationException("Неизвестное решение")
        val row = dao.guestSourceRow(owner, id) ?: throw ValidationException("Предложение не найдено")
        // The decision is compared as a serialized string, so the same key order and null handling
        // must be kept for a repeat to match.
        val decision = org.json.JSONObject()
            .put("version", version).put("action", action)
            .put("target_id", targetId ?: org.json.JSONObject.NULL)
            .put("target_revision", targetRevision ?: org.json.JSONObject.NULL)
            .toString()
        // The same decision was already recorded: repeating it changes nothing.
        if (row.phase in setOf("applied", "skipped") && row.decisionJson == decision) return
        // Only a pending proposal at the version the owner saw can take a new decision. Anything
        // else means newer court data replaced it.
        if (row.phase != "pending" || row.version != version) {
            throw StaleRevisionException("Сведения суда изменились. Откройте актуальное предложение")
        }
        val caseRow = dao.record(owner, row.caseId)
            ?.takeIf { it.kind == "case" && !it.deleted }?.let { RecordCodec.case(it) }
            ?: throw ValidationException("Дело удалено")
        // The proposal was fetched for the case's earlier link, so it no longer describes this
        // case.
        if (row.sourceUrl != caseRow.sourceUrl) throw StaleRevisionException("Ссылка дела изменилась")
        if (action == "skip") {
            if (targetId != null || targetRevision != null) throw ValidationException("Для пропуска не выбирайте запись")
            dao.putGuestSourceRow(
                row.copy(
                    phase = "skipped",
                    decisionJson = decision,
                    updatedAt = clock()
                )
            )
            return
        }
        if (row.kind == "case") {
            // A case proposal is only applied to its own case, and only at the revision the owner
            // reviewed.
            if (action != "apply" || targetId != caseRow.id || targetRevision != caseRow.revision) {
                throw StaleRevisionException("Дело уже изменилось. Откройте актуальное предложение")
            }
            val review = review(row)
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
            dao.putGuestSourceRow(row.copy(phase = "applied", targetId = caseRow.id, decisionJson = decision, updatedAt = clock()))
            return
        }
        if (action == "apply") throw ValidationException("Для события выберите добавление или сопоставление")
        if (action == "add" && (targetId != null || targetRevision != null)) {
            throw ValidationException("Добавление не заменяет существующую запись")
        }
        // Adding reuses the proposal id as the new record id. Linking writes into the chosen
        // existing record.
        val id = if (action == "add") row.id else requireUuid(targetId ?: throw ValidationException("Выберите запись для сопоставления"))
        val current = dao.record(owner, id)
        if (action == "add" && current != null) {
            throw ValidationException("Такая локальная запись уже существует")
        }
        // A link target must be live, of the same kind, in the same case, and at the revision the
        // owner picked.
        if (action == "link" &&
            (current == null || current.deleted || current.kind != row.kind || current.parentId != row.caseId || current.revision != targetRevision)
        ) {
            throw StaleRevisionException("Выбранная запись уже изменилась")
        }
        val review = review(row)
        // An existing record at revision 4 becomes 5. A new record starts at 1.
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
        // Nothing changes in the payload, so the proposal is marked applied without a new revision
        // or history entry.
        if (current != null && SyncCodec.same(org.json.JSONObject(current.payload), org.json.JSONObject(payload))) {
            dao.putGuestSourceRow(
                row.copy(
                    phase = "applied",
                    targetId = id,
                    decisionJson = decision,
                    updatedAt = clock()
                )
            )
            return
        }
        val entity = RecordEntity(owner, id, row.kind, row.caseId, revision, false, payload)
        dao.putRecord(entity)
        val now = clock()
        val entryId = newId()
        val summary = when {
            automatic -> "Автоматически применены сведения сайта суда"
            action == "add" -> "Добавлено по сведениям сайта суда"
            else -> "Изменение суда подтверждено владельцем"
        }
        // The source link is always added to the history as its own change, even when no field
        // changed.
        val changes = RecordCodec.changes(row.kind, current?.payload, payload) + HistoryChange(
            "source_update", "Источник и получение", null, row.sourceUrl
        )
        dao.insertHistory(
            RecordCodec.history(
                HistoryEntry(
                    ownerHash = owner, kind = row.kind, recordId = id,
                    caseId = row.caseId, revision = revision, changedAt = now,
                    idempotencyKey = entryId, summary = summary, changes = changes
                )
            )
        )
        // The proposal is marked applied only after the record and its history are written.
        dao.putGuestSourceRow(row.copy(phase = "applied", targetId = id, decisionJson = decision, updatedAt = clock()))
    }
}
