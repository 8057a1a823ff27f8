package ru.talsanor.cases.data

import java.security.MessageDigest
import org.json.JSONObject
import ru.talsanor.cases.domain.CaseRecord
import ru.talsanor.cases.domain.CourtRequest
import ru.talsanor.cases.domain.GuestCourtReview
import ru.talsanor.cases.domain.HistoryChange
import ru.talsanor.cases.domain.HistoryEntry
import ru.talsanor.cases.domain.ValidationException
import ru.talsanor.cases.domain.newId

class GuestCourtStore(
    private val dao: LocalDao,
    private val owner: String,
    private val clock: () -> Long,
) {
    private suspend fun applyMetadata(
        record: CaseRecord,
        changed: CaseRecord,
        summary: String,
    ): CaseRecord {
        // An unchanged payload returns the record as is, with no revision bump and no history
        // entry.
        if (RecordCodec.payload(changed) == RecordCodec.payload(record)) return record
        // Reads the stored case again so the revision increments from the stored value, not from
        // the caller's copy.
        val current = dao.record(owner, record.id) ?: throw ValidationException("Дело не найдено")
        val next = current.copy(
            revision = current.revision + 1,
            payload = RecordCodec.payload(changed),
        )
        dao.putRecord(next)
        dao.insertHistory(RecordCodec.history(HistoryEntry(
            owner = owner,
            entityType = "case",
            entityId = record.id,
            caseId = record.id,
            revision = next.revision,
            at = clock(),
            summary = summary,
            changes = RecordCodec.changes("case", current.payload, next.payload) + HistoryChange(
                "source_update",
                "Источник и получение",
                null,
                record.sourceUrl,
            ),
        )))
        return RecordCodec.case_(next)
    }

    private suspend fun metadataReview(
        record: CaseRecord,
        proposed: CaseRecord,
        request: CourtRequest,
        apply: Boolean,
    ) {
        val rows = dao.guestSourceRows(owner).filter {
            it.caseId == record.id && it.sourceUrl == record.sourceUrl && it.kind == "case"
        }
        val payload = RecordCodec.payload(proposed)
        // Review rows are keyed by a SHA-256 of the canonical proposed payload.
        val digest = MessageDigest.getInstance("SHA-256")
            .digest(SyncCodec.canonical(JSONObject(payload)).toByteArray())
            .joinToString("") { "%02x".format(it) }
        val key = "metadata:$digest"
        // Pending rows are superseded when applying, when they hold a different proposal, or when
        // the proposal now matches the stored case, so at most the current proposal stays pending.
        for (row in rows.filter { it.phase == "pending" && (apply || it.rowKey != key || payload == RecordCodec.payload(record)) }) {
            dao.putGuestSourceRow(row.copy(
                version = row.version + 1,
                phase = "superseded",
                updatedAt = clock(),
            ))
        }
        if (apply || payload == RecordCodec.payload(record)) return
        // A proposal already applied, skipped or pending is not queued again, so re-fetching the
        // same data adds no duplicate review.
        if (rows.any { it.rowKey == key && it.phase in setOf("applied", "skipped", "pending") }) return
        // Throws if the case has no source URL; versions start at 1.
        dao.putGuestSourceRow(GuestSourceRowEntity(
            owner,
            newId(),
            record.id,
            requireNotNull(record.sourceUrl),
            key,
            "case",
            request.id,
            1L,
            JSONObject().put("proposed", JSONObject(payload)).toString(),
            "pending",
            record.id,
            null,
            clock(),
        ))
    }

    /**
     * Notes never count as a difference; hearings also ignore court and instance.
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
     * Only pending rows count whose case still exists, is not deleted and still has the same
     * source URL.
     */
    suspend fun reviews(caseId: String?): List<GuestCourtReview> {
        val records = dao.records(owner).filter { it.kind == "case" && !it.deleted }
            .associateBy { it.id }
        return dao.guestSourceRows(owner)
            .filter {
                it.phase == "pending" &&
                    (caseId == null || it.caseId == caseId) &&
                    records[it.caseId]?.let { source -> RecordCodec.case_(source).sourceUrl == it.sourceUrl } == true
            }
            .map(::review)
    }
}
