package ru.talsanor.cases.data

import java.nio.ByteBuffer
import java.security.MessageDigest
import java.util.UUID
import ru.talsanor.cases.domain.AppSnapshot
import ru.talsanor.cases.domain.CaseLinkRecord
import ru.talsanor.cases.domain.CaseLinkRules
import ru.talsanor.cases.domain.FieldScope
import ru.talsanor.cases.domain.GuestCaseImportItem
import ru.talsanor.cases.domain.GuestCaseImportPreview
import ru.talsanor.cases.domain.GuestCaseImportResult
import ru.talsanor.cases.domain.GuestSourceTransfer
import ru.talsanor.cases.domain.StaleRevisionException
import ru.talsanor.cases.domain.SyncAccount
import ru.talsanor.cases.domain.ValidationException
import ru.talsanor.cases.domain.newId

/**
 * Copies local guest cases (a guest workspace snapshot) into the account workspace. Every copied
 * record is queued through the sync outbox and recorded in guest_imports, so a repeated copy finds
 * the cases it already made and copies nothing twice.
 */
internal class GuestCaseImportStore(
    private val dao: LocalDao,
    private val sync: LocalSyncStore,
    private val account: SyncAccount,
    private val clock: () -> Long,
) {
    private val owner = account.ownerId

    suspend fun preview(source: AppSnapshot, provenance: GuestSourceTransfer?): GuestCaseImportPreview {
        if (source.ownerId.isBlank() || source.ownerId == owner || source.syncSummary.connected) {
            throw ValidationException("Источник должен быть локальными делами телефона")
        }
        if (provenance != null && provenance.ownerId != source.ownerId) {
            throw ValidationException("Сведения о событиях суда относятся к другим делам")
        }
        val imported = dao.guestImports(owner, source.ownerId).filter { it.kind == "case" }.associateBy { it.sourceId }
        val items = source.cases.filterNot { it.deleted }.map { case ->
            GuestCaseImportItem(
                id = case.id,
                title = case.title,
                number = case.number,
                hearingCount = source.hearings.count { !it.deleted && it.caseId == case.id },
                eventCount = source.events.count { !it.deleted && it.caseId == case.id },
                alreadyImported = case.id in imported,
                // A case not copied yet gets the id derived from its source id, so preview and
                // copy name the same target.
                targetCaseId = imported[case.id]?.targetId ?: targetId(source.ownerId, "case", case.id),
                enforcementCount = source.enforcements.count { !it.deleted && it.caseId == case.id },
                paymentCount = source.enforcementPayments.count { !it.deleted && it.caseId == case.id },
                // An event without a confirmed court binding keeps the whole case here.
                problem = provenance?.bindings?.firstOrNull { it.caseId == case.id && it.problem != null }?.problem,
                linkCount = source.caseLinksFor(case.id).size,
            )
        }
        return GuestCaseImportPreview(source.ownerId, fingerprint(source), items)
    }

    suspend fun copy(
        source: AppSnapshot,
        selectedCaseIds: Set<String>,
        sourceFingerprint: String,
        provenance: GuestSourceTransfer?,
        guard: () -> Boolean,
    ): GuestCaseImportResult {
        val preview = preview(source, provenance)
        // The guest cases changed since the list was shown.
        if (preview.sourceFingerprint != sourceFingerprint) {
            throw StaleRevisionException("Локальные дела изменились. Откройте перенос заново")
        }
        val items = preview.cases.associateBy { it.id }
        if (selectedCaseIds.isEmpty() || selectedCaseIds.any { it !in items }) {
            throw ValidationException("Выберите дела для переноса")
        }
        val now = clock()
        val copied = LinkedHashMap<String, String>()
        val already = LinkedHashSet<String>()
        for (item in preview.cases.filter { it.id in selectedCaseIds }) {
            // Stops as soon as the caller's workspace is no longer the one the copy started for.
            if (!guard()) throw ValidationException("Перенос остановлен: рабочее пространство сменилось")
            if (item.alreadyImported) {
                already += item.id
                continue
            }
            item.problem?.let { throw ValidationException(it) }
            val case = source.cases.single { it.id == item.id }
            val caseId = item.targetCaseId
            // Source id to target id of every record copied for this case, for the field values.
            val targets = HashMap<String, String>()
            put(source, "case", case.id, caseId, null, RecordCodec.payload(case), sourceFingerprint, now)
            targets[case.id] = caseId
            for (hearing in source.hearings.filter { !it.deleted && it.caseId == case.id }) {
                val id = targetId(source.ownerId, "hearing", hearing.id)
                put(source, "hearing", hearing.id, id, caseId, RecordCodec.payload(hearing), sourceFingerprint, now)
                targets[hearing.id] = id
            }
            for (event in source.events.filter { !it.deleted && it.caseId == case.id }) {
                // An event bound to a court source event takes the transfer id, so the account's
                // court import finds it instead of adding it again.
                val binding = provenance?.bindings?.singleOrNull { it.eventId == event.id }
                val id = if (binding?.sourceKey != null && binding.contentKey != null) {
                    sourceEventTransferId(owner, caseId, binding.sourceKey, binding.contentKey)
                } else {
                    targetId(source.ownerId, "case_event", event.id)
                }
                put(source, "case_event", event.id, id, caseId, RecordCodec.payload(event), sourceFingerprint, now)
            }
            for (enforcement in source.enforcements.filter { !it.deleted && it.caseId == case.id }) {
                val id = targetId(source.ownerId, "enforcement", enforcement.id)
                put(source, "enforcement", enforcement.id, id, caseId, RecordCodec.payload(enforcement), sourceFingerprint, now)
                for (payment in source.enforcementPayments.filter { !it.deleted && it.enforcementId == enforcement.id }) {
                    val paymentId = targetId(source.ownerId, "enforcement_payment", payment.id)
                    put(source, "enforcement_payment", payment.id, paymentId, id,
                        RecordCodec.payload(payment.copy(caseId = caseId, enforcementId = id)), sourceFingerprint, now)
                }
            }
            for (value in source.fieldValues.filter { !it.deleted && it.targetId in targets }) {
                val definition = source.definitions.singleOrNull { it.id == value.definitionId && !it.deleted } ?: continue
                val definitionId = targetId(source.ownerId, "field_definition", definition.id)
                // A definition is copied once and then shared by every copied value.
                if (dao.record(owner, definitionId) == null) {
                    put(source, "field_definition", definition.id, definitionId, null, RecordCodec.payload(definition), sourceFingerprint, now)
                }
                val row = FieldValueEntity(
                    owner, targetId(source.ownerId, "field_value", value.id), definitionId,
                    value.targetKind.name, requireNotNull(targets[value.targetId]), 1L, false,
                    RecordCodec.fieldData(value.value),
                )
                dao.putValue(row)
                sync.enqueueField(null, row, caseId, newId())
                record(source, "field_value", value.id, row.id, sourceFingerprint, now)
            }
            copied[item.id] = caseId
        }
        // A link is copied once both of its cases stand in the account.
        val cases = dao.guestImports(owner, source.ownerId).filter { it.kind == "case" }.associate { it.sourceId to it.targetId }
        val links = dao.guestImports(owner, source.ownerId).filter { it.kind == "case_link" }.map { it.sourceId }.toSet()
        val copiedLinks = LinkedHashMap<String, String>()
        for (link in source.caseLinks.filter { !it.deleted && it.id !in links }) {
            if (link.caseAId !in copied && link.caseBId !in copied) continue
            val a = cases[link.caseAId] ?: continue
            val b = cases[link.caseBId] ?: continue
            val value = CaseLinkRules.normalize(CaseLinkRecord(targetId(source.ownerId, "case_link", link.id), owner, 1L, false, a, b))
            put(source, "case_link", link.id, value.id, null, RecordCodec.payload(value), sourceFingerprint, now)
            copiedLinks[link.id] = value.id
        }
        return GuestCaseImportResult(copied, already, copiedLinks)
    }

    // Writes a new account record at revision 1, queues its creation and records where it came from.
    private suspend fun put(source: AppSnapshot, kind: String, sourceId: String, id: String, parent: String?, payload: String, fingerprint: String, now: Long) {
        if (dao.record(owner, id) != null) throw ValidationException("Такая запись уже есть в аккаунте")
        val row = RecordEntity(owner, id, kind, parent, 1L, false, payload)
        dao.putRecord(row)
        sync.enqueue(kind, id, parent, null, row, newId())
        record(source, kind, sourceId, id, fingerprint, now)
    }

    private suspend fun record(source: AppSnapshot, kind: String, sourceId: String, id: String, fingerprint: String, now: Long) =
        dao.insertGuestImport(GuestImportEntity(owner, source.ownerId, kind, sourceId, id, fingerprint, now))

    // Every live record of the source with its revision; any change to the guest cases changes it.
    private fun fingerprint(source: AppSnapshot): String {
        val rows = source.cases.map { "case:${it.id}:${it.revision}:${it.deleted}" } +
            source.hearings.map { "hearing:${it.id}:${it.revision}:${it.deleted}" } +
            source.events.map { "case_event:${it.id}:${it.revision}:${it.deleted}" } +
            source.enforcements.map { "enforcement:${it.id}:${it.revision}:${it.deleted}" } +
            source.enforcementPayments.map { "enforcement_payment:${it.id}:${it.revision}:${it.deleted}" } +
            source.caseLinks.map { "case_link:${it.id}:${it.revision}:${it.deleted}" } +
            source.definitions.map { "field_definition:${it.id}:${it.revision}:${it.deleted}" } +
            source.fieldValues.map { "field_value:${it.id}:${it.revision}:${it.deleted}" }
        return MessageDigest.getInstance("SHA-256")
            .digest((source.ownerId + "\n" + rows.sorted().joinToString("\n")).toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }
    }

    // The same account, guest owner, kind and source id always give the same UUID (version 4 bits).
    private fun targetId(sourceOwner: String, kind: String, sourceId: String): String {
        val digest = MessageDigest.getInstance("SHA-256")
            .digest("$owner:$sourceOwner:$kind:$sourceId".toByteArray(Charsets.UTF_8))
        val bytes = digest.copyOf(16).also {
            it[6] = ((it[6].toInt() and 0x0f) or 0x40).toByte()
            it[8] = ((it[8].toInt() and 0x3f) or 0x80).toByte()
        }
        val buffer = ByteBuffer.wrap(bytes)
        return UUID(buffer.long, buffer.long).toString()
    }
}
