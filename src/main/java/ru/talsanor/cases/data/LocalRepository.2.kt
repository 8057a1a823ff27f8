package ru.talsanor.cases.data

import org.json.JSONObject
import ru.talsanor.cases.domain.AppSnapshot
import ru.talsanor.cases.domain.CaseLinkRules
import ru.talsanor.cases.domain.FieldDefinition
import ru.talsanor.cases.domain.ReminderScope
import ru.talsanor.cases.domain.SyncSummary

class LocalRepository(
    internal val dao: LocalDao,
    private val syncStore: LocalSyncStore?
) : AutoCloseable {

    /**
     * Assembles everything visible to one owner from the local rows, the conflict shadows
     * and, when present, the sync store.
     */
    internal suspend fun snapshot(ownerId: String): AppSnapshot {
        val records = dao.records(ownerId)
        val cases = records.filter { it.kind == "case" && !it.deleted }
            .map { caseWithAssignment(it) }
        val caseIds = cases.map { it.id }.toSet()
        // Child rows are kept only while their parent case is visible, so deleting a case hides
        // its hearings, events and enforcement.
        val hearings = records.filter {
            it.kind == "hearing" && !it.deleted && it.parentId in caseIds
        }.map { RecordCodec.hearing(it) }
        val hearingIds = hearings.map { it.id }.toSet()
        val caseEvents = records.filter {
            it.kind == "case_event" && !it.deleted && it.parentId in caseIds
        }.map { RecordCodec.event(it) }

        val enforcement = records.filter {
            it.kind == "enforcement" && !it.deleted && it.parentId in caseIds
        }.map { RecordCodec.enforcement(it) }
        val enforcementIds = enforcement.map { it.id }.toSet()
        val payments = records.filter {
            it.kind == "enforcement_payment" && !it.deleted && it.parentId in enforcementIds
        }.map { RecordCodec.enforcementPayment(it) }
        val rawLinks = records.filter {
            it.kind == "case_link" && !it.deleted
        }.mapNotNull { record -> runCatching { RecordCodec.caseLink(record) }.getOrNull() }
        // Links that fail to decode or normalize are dropped silently. Both ends must be visible
        // cases, and for a repeated case pair only the first link is kept.
        val caseLinks = rawLinks.mapNotNull { link ->
            runCatching { CaseLinkRules.normalize(link) }.getOrNull()
        }.filter { it.caseAId in caseIds && it.caseBId in caseIds }.distinctBy { it.caseAId to it.caseBId }
        // Any live link shadow whose id did not survive the filtering above becomes a warning
        // showing the first 8 characters of its id.
        val linkDiagnostics = dao.shadows(ownerId).filter { shadow ->
            shadow.kind == "case_link" && !shadow.deleted &&
                caseLinks.none { visible -> visible.id == shadow.id }
        }.map { shadow ->
            "Связь дел ${shadow.id.take(8)} сохранена, но недоступна: проверьте наличие обоих дел и формат связи в кабинете"
        }

        // Ids of the enforcement records and payments that actually made it into the snapshot
        val enforcementRecordIds = enforcement.map { it.id }.toSet() + payments.map { it.id }
        // Payments count as visible only under a visible enforcement record, so an orphaned
        // payment shadow also produces a warning here.
        val enforcementDiagnostics = dao.shadows(ownerId).filter { shadow ->
            shadow.kind in setOf(
                "enforcement",
                "enforcement_payment"
            ) && !shadow.deleted && shadow.id !in enforcementRecordIds
        }.map { shadow ->
            "Серверная запись исполнения ${shadow.id.take(8)} сохранена, но не может быть показана: проверьте её связь с делом и формат данных в веб-кабинете"
        }

        val definitions = records.filter {
            it.kind == "field_definition" && !it.deleted
        }.map { RecordCodec.definition(it) }.sortedWith(
            compareBy<FieldDefinition> { it.targetType.name }
                .thenBy { it.sortOrder }
        )
        val definitionIds = definitions.map { it.id }.toSet()
        // Values need a live definition and a visible CASE or HEARING target.
        val values = dao.values(ownerId).filter {
            !it.deleted && it.definitionId in definitionIds &&
                (it.targetKind == "CASE" && it.targetId in caseIds ||
                    it.targetKind == "HEARING" && it.targetId in hearingIds)
        }.map { RecordCodec.fieldValue(it) }

        // Throws unless exactly one live profile row has the owner's id, so a missing or
        // duplicated profile fails the whole snapshot.
        val profile = RecordCodec.profile(records.single {
            it.kind == "profile" && it.id == ownerId && !it.deleted
        })
        val reminderRules = records.filter {
            it.kind == "reminder_rule" && !it.deleted
        }.map { entity ->
            val shadow = dao.shadow(ownerId, entity.kind, entity.id)
            // Revisions come from the shadow's "field_revisions" object. With no shadow or no key
            // the map is empty, and a non-numeric value makes getLong throw.
            val revisions = shadow
                ?.let { JSONObject(it.json).optJSONObject("field_revisions") }
                ?.let { value ->
                    value.keys().asSequence().associateWith { key -> value.getLong(key) }
                }
                .orEmpty()
            RecordCodec.reminderRule(entity).copy(fieldRevisions = revisions)
        }.filter { rule ->
            rule.scope == ReminderScope.OWNER ||
                (rule.scope == ReminderScope.CASE && rule.targetId in caseIds) ||
                (rule.scope == ReminderScope.HEARING && rule.targetId in hearingIds)
        }

        // Without a sync store, the summary is the default and the conflict and outbox lists are
        // empty.
        return AppSnapshot(
            ownerAccountId = ownerId,
            profile = profile,
            cases = cases,
            hearings = hearings,
            caseEvents = caseEvents,
            fieldDefinitions = definitions,
            fieldValues = values,
            history = dao.history(ownerId).map { RecordCodec.history(it) },
            syncSummary = syncStore?.summary() ?: SyncSummary(),
            conflicts = syncStore?.conflictViews().orEmpty(),
            outboxEntries = syncStore?.entries().orEmpty(),
            courtRequests = dao.courtRequests(ownerId).map { it.domain() },
            enforcementProceedings = enforcement,
            enforcementPayments = payments,
            enforcementRecoveryWarnings = enforcementDiagnostics,
            reminderRules = reminderRules,
            caseLinks = caseLinks,
            caseLinkRecoveryWarnings = linkDiagnostics
        )
    }
}
