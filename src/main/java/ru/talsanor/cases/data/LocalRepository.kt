/*
 * Keeps one owner's case data in a local Room database and turns it into observable AppSnapshot
 * values. Every public method first goes through currentOwner, which runs initialize once.
 * initialize picks or creates the workspace owner and its profile row, and publishing that owner
 * starts snapshots, which rebuilds the snapshot from the rows. Each save or delete runs in one
 * database transaction: it checks the caller's revision against the stored row, writes the row at
 * revision plus one, appends history and, when a SyncAccount was given, queues the change in
 * LocalSyncStore under a shared operation id. Sync, guest import and court-request methods hand
 * the work to LocalSyncStore, GuestCaseImportStore and GuestCourtStore inside transactions, and
 * pendingChanged notifies the callback only when a sync store exists.
 */
package ru.talsanor.cases.data

import android.content.Context
import androidx.room.Room
import androidx.room.withTransaction
import java.net.URI
import java.security.MessageDigest
import java.time.ZoneId
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONObject
import ru.talsanor.cases.domain.AppSnapshot
import ru.talsanor.cases.domain.CaseEventRecord
import ru.talsanor.cases.domain.CaseLinkRecord
import ru.talsanor.cases.domain.CaseLinkRules
import ru.talsanor.cases.domain.CaseRecord
import ru.talsanor.cases.domain.CourtRequest
import ru.talsanor.cases.domain.EnforcementPaymentRecord
import ru.talsanor.cases.domain.EnforcementRecord
import ru.talsanor.cases.domain.EnforcementRequirement
import ru.talsanor.cases.domain.EnforcementRules
import ru.talsanor.cases.domain.FieldDefinition
import ru.talsanor.cases.domain.FieldScope
import ru.talsanor.cases.domain.FieldValueData
import ru.talsanor.cases.domain.GuestCaseImportPreview
import ru.talsanor.cases.domain.GuestCaseImportResult
import ru.talsanor.cases.domain.GuestCourtReview
import ru.talsanor.cases.domain.GuestSourceTransfer
import ru.talsanor.cases.domain.HearingRecord
import ru.talsanor.cases.domain.HistoryChange
import ru.talsanor.cases.domain.HistoryEntry
import ru.talsanor.cases.domain.ProceedingAssignment
import ru.talsanor.cases.domain.ProceedingChoice
import ru.talsanor.cases.domain.ProfileRecord
import ru.talsanor.cases.domain.RecordRules
import ru.talsanor.cases.domain.ReminderRuleRecord
import ru.talsanor.cases.domain.ReminderRuleRules
import ru.talsanor.cases.domain.ReminderScope
import ru.talsanor.cases.domain.RemoteEntity
import ru.talsanor.cases.domain.StaleRevisionException
import ru.talsanor.cases.domain.SyncAccount
import ru.talsanor.cases.domain.SyncConflictView
import ru.talsanor.cases.domain.SyncOperation
import ru.talsanor.cases.domain.SyncOperationResult
import ru.talsanor.cases.domain.SyncSummary
import ru.talsanor.cases.domain.ValidationException
import ru.talsanor.cases.domain.caseProceeding
import ru.talsanor.cases.domain.displayValue
import ru.talsanor.cases.domain.newId
import ru.talsanor.cases.domain.requireUuid

/**
 * ownerIdOverride fixes the workspace owner instead of reading a stored one or creating one. clock
 * supplies the timestamps written here and is passed on to the helper stores, so tests can inject
 * it. syncAccount switches on the sync store. onPendingChanged is called after writes that may
 * have added queued sync work.
 */
class LocalRepository(
    context: Context,
    databaseName: String = "talsanor-offline-v1.db",
    private val ownerIdOverride: String? = null,
    internal val clock: () -> Long = { System.currentTimeMillis() },
    private val syncAccount: SyncAccount? = null,
    private val onPendingChanged: () -> Unit = {},
) : AutoCloseable {
    init {
        // The name may hold only letters, digits, underscore, dot and hyphen, and must end in .db,
        // so it cannot carry a path separator. For example talsanor-offline-v1.db passes, while a
        // name containing a slash fails require with IllegalArgumentException.
        require(databaseName.matches(Regex("[A-Za-z0-9_.-]+\\.db"))) { "Некорректное имя локальной базы" }
        // An override owner is validated up front, so a malformed id fails construction rather
        // than the first query.
        ownerIdOverride?.let(::requireUuid)
    }
    // The migrations take the schema from version 1 to 4 one step at a time. Multi-instance
    // invalidation makes Room tell other instances that open the same file about table changes, so
    // their observers also see writes made here.
    internal val database = Room.databaseBuilder(
        context.applicationContext,
        LocalDatabase::class.java,
        databaseName,
    )
        .addMigrations(LOCAL_MIGRATION_1_2, LOCAL_MIGRATION_2_3, LOCAL_MIGRATION_3_4)
        .enableMultiInstanceInvalidation()
        .build()
    internal val dao = database.dao()
    // The store is built only when an account is given. require fails construction unless the
    // account's owner equals ownerIdOverride, so the sync store and the workspace always describe
    // the same owner.
    private val syncStore = syncAccount?.let {
        require(it.ownerId == ownerIdOverride)
        LocalSyncStore(database, dao, it, clock)
    }
    // Stays null until initialize commits. snapshots waits on it through filterNotNull, so nothing
    // is emitted before initialization.
    private val owner = MutableStateFlow<String?>(null)
    // Serializes initialize, so concurrent first calls cannot each create a workspace row.
    private val initialization = Mutex()
    // flatMapLatest switches to a new per-owner flow whenever the owner changes.
    // distinctUntilChanged drops a snapshot equal to the previous one, so a table invalidation
    // with no visible effect emits nothing.
    val snapshots: Flow<AppSnapshot> = owner.filterNotNull().flatMapLatest(SnapshotsForOwner(this)).distinctUntilChanged()
    // Idempotent: once owner is set, the early return skips all work. The owner comes from
    // ownerIdOverride, else the stored workspace row, else a fresh id that is stored as the new
    // workspace. Inside the same transaction the method makes sure a profile row exists and lets
    // the sync store initialize, so all of this commits together or not at all.
    suspend fun initialize() {
        initialization.withLock {
            if (owner.value != null) return
            val current = database.withTransaction {
                val workspace = ownerIdOverride ?: dao.workspace()?.ownerId ?: newId().also {
                    dao.insertWorkspace(WorkspaceEntity(ownerId = it))
                }
                requireUuid(workspace)
                // The profile row uses the owner id as both owner and record id. That is why
                // snapshot and saveProfile find it by id equal to the owner, and why a new profile
                // starts at revision 1 with no parent.
                if (dao.record(workspace, workspace) == null) dao.putRecord(
                    RecordEntity(
                        workspace,
                        workspace,
                        "profile",
                        null,
                        1L,
                        false,
                        RecordCodec.payload(ProfileRecord(workspace, 1L, null)),
                    ),
                )
                // The sync store runs its setup inside this transaction, so its state commits
                // together with the workspace and profile rows.
                syncStore?.initialize()
                workspace
            }
            // owner is set only after the transaction returns, so a failed transaction leaves it
            // null and the next call tries again.
            owner.value = current
        }
    }
    // Every public entry point calls this before touching data; after the first success it only
    // reads the flow.
    private suspend fun currentOwner(): String {
        initialize()
        return requireNotNull(owner.value)
    }

    /**
     * Assembles everything visible to one owner from the local rows, the conflict shadows
     * and, when present, the sync store.
     */
    internal suspend fun snapshot(ownerId: String): AppSnapshot {
        // All rows are loaded once and filtered in memory by kind. Each child kind is kept only if
        // its parent passed an earlier filter, so a hearing under a deleted case disappears from
        // the snapshot even though its own row is not marked deleted.
        val records = dao.records(ownerId)
        // Cases go through caseWithAssignment, so a case may show the proceeding assignment held
        // in its server shadow.
        val cases = records.filter { it.kind == "case" && !it.deleted }
            .map { caseWithAssignment(it) }
        val caseIds = cases.map { it.id }.toSet()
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
        // Payments depend on the enforcement filter, which in turn depends on the case filter. For
        // example, a payment under an enforcement of a deleted case is dropped two levels down.
        val payments = records.filter {
            it.kind == "enforcement_payment" && !it.deleted && it.parentId in enforcementIds
        }.map { RecordCodec.enforcementPayment(it) }
        // Links that fail to decode or to normalize are dropped instead of failing the whole
        // snapshot.
        val rawLinks = records.filter {
            it.kind == "case_link" && !it.deleted
        }.mapNotNull { record -> runCatching { RecordCodec.caseLink(record) }.getOrNull() }
        // After normalizing, a link is shown only when both cases are visible. Of several links
        // for the same ordered pair, only the first is kept.
        val caseLinks = rawLinks.mapNotNull { link ->
            runCatching { CaseLinkRules.normalize(link) }.getOrNull()
        }.filter { it.caseAId in caseIds && it.caseBId in caseIds }.distinctBy { it.caseAId to it.caseBId }
        // A live server shadow of a link that matches no shown link becomes a warning carrying the
        // first eight characters of its id. Links removed by the filters above are therefore
        // reported rather than silently lost.
        val linkDiagnostics = dao.shadows(ownerId).filter { shadow ->
            shadow.kind == "case_link" && !shadow.deleted &&
                caseLinks.none { visible -> visible.id == shadow.id }
        }.map { shadow ->
            "Связь дел ${shadow.id.take(8)} сохранена, но недоступна: проверьте наличие обоих дел и формат связи в кабинете"
        }

        // Ids of the enforcement records and payments that actually made it into the snapshot
        val enforcementRecordIds = enforcement.map { it.id }.toSet() + payments.map { it.id }
        // Any live enforcement or payment shadow whose id is not among the shown ones becomes a
        // warning. One example is a payment whose enforcement was filtered out.
        val enforcementDiagnostics = dao.shadows(ownerId).filter { shadow ->
            shadow.kind in setOf(
                "enforcement",
                "enforcement_payment"
            ) && !shadow.deleted && shadow.id !in enforcementRecordIds
        }.map { shadow ->
            "Серверная запись исполнения ${shadow.id.take(8)} сохранена, но не может быть показана: проверьте её связь с делом и формат данных в веб-кабинете"
        }

        // Definitions are sorted by the scope's name as a string, so scopes come in alphabetical
        // order (CASE before HEARING), and then by order inside each scope.
        val definitions = records.filter {
            it.kind == "field_definition" && !it.deleted
        }.map { RecordCodec.definition(it) }.sortedWith(
            compareBy<FieldDefinition> { it.scope.name }
                .thenBy { it.order }
        )
        val definitionIds = definitions.map { it.id }.toSet()
        // Field values come from their own table. A value is kept only when its definition is live
        // and its target is a visible case or hearing; targetKind holds the FieldScope name that
        // writeCustom stores.
        val values = dao.values(ownerId).filter {
            !it.deleted && it.definitionId in definitionIds &&
                (it.targetKind == "CASE" && it.targetId in caseIds ||
                    it.targetKind == "HEARING" && it.targetId in hearingIds)
        }.map { RecordCodec.fieldValue(it) }

        // single needs exactly one live profile row for the owner. initialize creates it, so a
        // missing or deleted profile makes the whole snapshot throw.
        val profile = RecordCodec.profile(records.single {
            it.kind == "profile" && it.id == ownerId && !it.deleted
        })
        // Each rule takes the field_revisions object from its server shadow as a key-to-number
        // map. With no shadow, or no such key, the map is empty.
        val reminderRules = records.filter {
            it.kind == "reminder_rule" && !it.deleted
        }.map { entity ->
            val shadow = dao.shadow(ownerId, entity.kind, entity.id)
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

        // With no sync store the sync summary, conflicts and entries fall back to empty values.
        return AppSnapshot(
            ownerId = ownerId,
            profile = profile,
            cases = cases,
            hearings = hearings,
            events = caseEvents,
            definitions = definitions,
            fieldValues = values,
            history = dao.history(ownerId).map { RecordCodec.history(it) },
            syncSummary = syncStore?.summary() ?: SyncSummary(),
            syncConflicts = syncStore?.conflictViews().orEmpty(),
            syncEntries = syncStore?.entries().orEmpty(),
            courtRequests = dao.courtRequests(ownerId).map { it.domain() },
            enforcements = enforcement,
            enforcementPayments = payments,
            enforcementWarnings = enforcementDiagnostics,
            reminderRules = reminderRules,
            caseLinks = caseLinks,
            caseLinkWarnings = linkDiagnostics
        )
    }

    // An empty declared owner counts as unset and passes. Any other value must equal the current
    // owner, so a record built for another workspace is refused.
    private fun declaredOwner(ownerId: String, declared: String) {
        if (declared.isNotEmpty() && declared != ownerId) {
            throw ValidationException("Запись принадлежит другому локальному пространству")
        }
    }

    // Returns the decoded case and adds the server assignment only when nothing local takes
    // precedence. A payload that still holds the proceedingAssignment key, or an unfinished queued
    // create that carries proceeding_type, returns the case as stored. Errors while decoding the
    // row itself are rethrown.
    private suspend fun caseWithAssignment(row: RecordEntity): CaseRecord =
        runCatching {
            val case = RecordCodec.case(row)
            val hasLegacyKey = JSONObject(row.payload).has("proceedingAssignment")
            if (hasLegacyKey) return case
            // A queued create counts as pending when it has no request path and its status is not
            // applied, resolved or cancelled.
            val hasPendingCreate = dao.outbox(row.ownerId).any { item ->
                item.kind == "case" &&
                    item.entityId == row.id &&
                    item.requestPath == null &&
                    item.status !in setOf("applied", "resolved", "cancelled") &&
                    JSONObject(item.intentJson).has("proceeding_type")
            }
            if (hasPendingCreate) return case

            // The assignment is taken from the server shadow only when the shadow
            // is live and matches the visible case row in id, owner and proceeding type.
            val shadow = dao.shadow(row.ownerId, "case", row.id)
                ?: return case
            // Any error while reading the shadow JSON falls back to the plain case, so a malformed
            // shadow cannot hide the case itself.
            runCatching {
                val document = JSONObject(shadow.json)
                // For example, a shadow at revision 0, or one whose proceeding_type differs from
                // the case's key, is ignored. A missing owner_id counts as a match, and a missing
                // proceeding_type counts as unspecified.
                if (
                    shadow.deleted ||
                    shadow.revision < 1L ||
                    document.getString("id") != row.id ||
                    document.optString("owner_id", row.ownerId) != row.ownerId ||
                    document.optString("proceeding_type", "unspecified") != case.proceedingType.key
                ) {
                    return case
                }
                // A shadow without a proceeding_assignment object leaves the case unchanged.
                val assignment = document.optJSONObject("proceeding_assignment")
                    ?.let(RecordCodec::assignment)
                    ?: return@runCatching case
                case.copy(proceedingAssignment = assignment)
            }.getOrElse { case }
        }.getOrElse { throw it }

    // Loads a row that must exist, must not be deleted and must have the given kind. All three
    // failures raise the same not-found message, so callers cannot tell a deleted record from a
    // missing one or one of another kind.
    private suspend fun live(ownerId: String, id: String, kind: String): RecordEntity {
        id.requireUuid()
        val row = dao.record(ownerId, id)
            ?: throw ValidationException("Запись не найдена в этом локальном пространстве")
        if (row.deleted || row.kind != kind) {
            throw ValidationException("Запись не найдена в этом локальном пространстве")
        }
        return row
    }

    // Revision check for saves. It returns the current row for an update, or null for a create. A
    // create must carry revision 0, and an update must carry exactly the stored revision,
    // otherwise StaleRevisionException is thrown. For example, stored revision 3 with incoming 2
    // fails, while incoming 3 passes and the caller then writes revision 4.
    private suspend fun previous(
        ownerId: String,
        id: String,
        kind: String,
        revision: Long,
        declared: String,
        deleted: Boolean,
    ): RecordEntity? {
        declaredOwner(ownerId, declared)
        id.requireUuid()
        // A save cannot carry the deleted flag; removal goes only through the delete methods,
        // which cascade.
        if (deleted) {
            throw ValidationException("Удаление выполняется отдельным действием")
        }
        val row = dao.record(ownerId, id)

        // An open sync conflict on this record blocks saving until it is resolved.
        if (syncStore?.hasOpenConflict(kind, id) == true) {
            throw ValidationException(
                "Сначала решите конфликт этой записи. Черновик остался в форме",
            )
        }
        // The server shadow is read separately from the local row, so a draft can be refused even
        // when the local row still looks live.
        val shadow = dao.shadow(ownerId, kind, id)
        // A record deleted on the server cannot be revived by an older draft.
        if (shadow?.deleted == true) {
            throw ValidationException(
                "Запись удалена на сервере; старый черновик не может её восстановить",
            )
        }
        // With no local row, only revision 0 is accepted.
        if (row == null) {
            if (revision != 0L) throw StaleRevisionException()
        } else {
            // Rows are looked up by owner and id only, so an id already used by another kind, or
            // by a deleted row, cannot be reused.
            if (row.kind != kind || row.deleted) {
                throw ValidationException(
                    "Идентификатор уже используется или запись удалена",
                )
            }
            if (row.revision != revision) throw StaleRevisionException()
        }
        return row
    }

    // Writes one history entry from the field-level diff between the old and the new payload. A
    // create (before is null) always gets an entry even when the diff is empty, while an update
    // with no changes writes nothing.
    private suspend fun history(
        ownerId: String,
        row: RecordEntity,
        before: RecordEntity?,
        summary: String,
        operationId: String,
    ) {
        val changes = RecordCodec.changes(row.kind, before?.payload, row.payload)
        if (before != null && changes.isEmpty()) return
        dao.insertHistory(
            RecordCodec.history(
                HistoryEntry(
                    ownerId = ownerId,
                    entityKind = row.kind,
                    entityId = row.id,
                    caseId = recordCaseId(ownerId, row),
                    entityRevision = row.revision,
                    atMillis = clock(),
                    operationId = operationId,
                    summary = summary,
                    changes = changes,
                ),
            ),
        )
    }

    // Finds the case a row belongs to, for history and for delete. Hearings, events and
    // enforcements use parentId directly, a payment goes up two levels through its enforcement,
    // and a link is filed under its first case. The result is null when a parent row is missing,
    // or for a rule that has no target.
    private suspend fun recordCaseId(ownerId: String, row: RecordEntity): String? = when (row.kind) {
        "case" -> row.id
        "case_link" -> RecordCodec.caseLink(row).caseAId
        // A reminder rule hangs either directly below a case or below a record that belongs to one.
        "reminder_rule" -> row.parentId?.let { parentId ->
            dao.record(ownerId, parentId)?.let { parent -> if (parent.kind == "case") parent.id else parent.parentId }
        }
        "enforcement_payment" -> row.parentId?.let { parentId ->
            dao.record(ownerId, parentId)?.parentId
        }
        else -> row.parentId
    }

    // Checks each submitted custom value against its live definition and returns only the real
    // changes, without writing anything. A definition of the wrong scope, an open conflict or a
    // deleted stored value fails the whole save.
    private suspend fun customChanges(
        ownerId: String,
        scope: FieldScope,
        targetId: String,
        values: Map<String, FieldValueData>,
    ): List<CustomChange> {
        val result = mutableListOf<CustomChange>()
        for ((definitionId, data) in values) {
            val definitionRow = live(ownerId, definitionId, "field_definition")
            val definition = RecordCodec.definition(definitionRow)
            if (definition.scope != scope) throw ValidationException("Область дополнительного поля не соответствует записи")
            val normalized = RecordRules.custom(definition, data)
            // The stored value is looked up by owner, definition, scope name and target.
            val entity = dao.value(ownerId, definitionId, scope.name, targetId)
            if (entity != null && syncStore?.hasOpenConflict("field_value", entity.id) == true) {
                throw ValidationException("Сначала решите конфликт дополнительного поля. Черновик остался в форме")
            }
            if (entity?.deleted == true) throw ValidationException("Значение удалённой записи нельзя восстановить неявно")
            val currentData = entity?.valueJson
            // A value counts as changed when its encoded JSON differs from the stored one. A new
            // value that normalizes to Empty is skipped, so blank form fields create no rows,
            // while clearing an existing value does count as a change.
            val changed = currentData != RecordCodec.fieldData(normalized) && (entity != null || normalized != FieldValueData.Empty)
            if (changed) {
                // Hidden definitions reject only real changes, so resubmitting an unchanged hidden
                // value passes.
                if (definition.hidden) throw ValidationException("Скрытое поле доступно только для чтения")
                result += CustomChange(definition, entity, normalized)
            }
        }
        return result
    }

    // Writes the changes computed by customChanges inside the caller's transaction. An existing
    // value keeps its id and goes up one revision, and a new value gets a fresh id at revision 1.
    // Each field gets its own sync operation id, while its history entry shares the caller's
    // operationId.
    private suspend fun writeCustom(
        ownerId: String,
        scope: FieldScope,
        targetId: String,
        caseId: String?,
        changes: List<CustomChange>,
        operationId: String,
    ) {
        changes.forEach { change ->
            val value =
                FieldValueEntity(
                    id = change.before?.id ?: newId(),
                    ownerId = ownerId,
                    definitionId = change.definition.id,
                    targetKind = scope.name,
                    targetId = targetId,
                    revision = (change.before?.revision ?: 0L) + 1,
                    deleted = false,
                    valueJson = RecordCodec.fieldData(change.value),
                )
            dao.putValue(value)
            // The previous entity is passed along so the sync store can tell an update from a
            // create.
            syncStore?.enqueueField(change.before, value, caseId, newId())
            // One history entry per changed field, showing the old and new display values
            dao.insertHistory(
                RecordCodec.history(
                    HistoryEntry(
                        ownerId = ownerId,
                        entityKind = "field_value",
                        entityId = value.id,
                        caseId = caseId,
                        entityRevision = value.revision,
                        atMillis = clock(),
                        operationId = operationId,
                        summary = "Изменено поле «${change.definition.label}»",
                        changes =
                            listOf(
                                HistoryChange(
                                    "value",
                                    change.definition.label,
                                    change.before?.let { displayValue(RecordCodec.fieldData(it.valueJson), change.definition) },
                                    displayValue(change.value, change.definition),
                                ),
                            ),
                    ),
                ),
            )
        }
    }

    // Saves a case and its custom field values in one transaction. proceedingChoice is resolved by
    // caseProceeding against the previous case, including any assignment taken from the server
    // shadow. The result is the stored case, or the untouched previous one when nothing changed.
    suspend fun saveCase(
        record: CaseRecord,
        customValues: Map<String, FieldValueData> = emptyMap(),
        proceedingChoice: ProceedingChoice? = null,
    ): CaseRecord {
        val ownerId = currentOwner()
        val saved = database.withTransaction {
            val previous = previous(ownerId, record.id, "case", record.revision, record.ownerId, record.deleted)
            // Normalization runs before the no-change check, so input that normalizes to the
            // stored payload counts as unchanged.
            val prepared = RecordRules.case(record)
            val resolved = caseProceeding(prepared, previous?.let { caseWithAssignment(it) }, proceedingChoice)
            // Custom changes are checked before any write, so a bad field value aborts the save
            // before the case row is written.
            val changes = customChanges(ownerId, FieldScope.CASE, record.id, customValues)
            val payload = RecordCodec.payload(resolved)
            // Nothing changed: keep the stored row as it is.
            if (previous != null && previous.payload == payload && changes.isEmpty() && proceedingChoice != ProceedingChoice.MANUAL) {
                return@withTransaction RecordCodec.case(previous)
            }
            val row = RecordEntity(
                ownerId = ownerId, id = record.id, kind = "case", parentId = null,
                revision = (previous?.revision ?: 0L) + 1, deleted = false, payload = payload,
            )
            dao.putRecord(row)
            if (previous == null) {
                // A newly created case consumes the preview court requests made for it.
                dao.courtRequests(ownerId)
                    .filter { it.kind == "preview" && it.caseId == record.id }
                    .forEach { dao.putCourtRequest(it.copy(phase = "consumed")) }
            }
            // One operation id ties together the case history, its sync entry and the custom field
            // history.
            val operationId = newId()
            history(
                ownerId,
                row,
                previous,
                if (previous == null) "Создано дело" else "Изменено дело",
                operationId,
            )
            // A manual proceeding choice that leaves the payload unchanged still gets its own
            // history entry, because the generic diff above found nothing. For the same reason the
            // no-change shortcut above is skipped for MANUAL.
            if (
                proceedingChoice == ProceedingChoice.MANUAL &&
                previous != null &&
                RecordCodec.changes("case", previous.payload, payload).isEmpty()
            ) dao.insertHistory(
                RecordCodec.history(
                    HistoryEntry(
                        ownerId = ownerId,
                        entityKind = "case",
                        entityId = row.id,
                        caseId = row.id,
                        entityRevision = row.revision,
                        atMillis = clock(),
                        operationId = operationId,
                        summary = "Вид судопроизводства подтверждён вручную",
                        changes = listOf(
                            HistoryChange(
                                "manual_selection",
                                "Ручной выбор",
                                null,
                                resolved.proceedingType.label,
                            ),
                        ),
                    ),
                ),
            )
            // The final flag tells the sync store that the proceeding type was chosen by hand.
            syncStore?.enqueue(
                "case",
                row.id,
                null,
                previous,
                row,
                operationId,
                proceedingChoice == ProceedingChoice.MANUAL,
            )
            // Custom values are written after the case row inside the same transaction; for a
            // case, the target id and the case id are the same.
            writeCustom(ownerId, FieldScope.CASE, row.id, row.id, changes, operationId)
            RecordCodec.case(row)
        }
        // The callback runs after the transaction has returned, so it sees committed data. The
        // other writing methods do the same.
        pendingChanged()
        return saved
    }

    // Resolves the owner, checks both linked cases for remote deletion, reuses an
    // existing link or stores a new one, and then records the change.
    suspend fun saveCaseLink(caseAId: String, caseBId: String): CaseLinkRecord {
        val owner = currentOwner()
        // Normalizing before the transaction lets the lookup below compare the pair in the same
        // form as the stored links.
        val link = CaseLinkRules.normalize(CaseLinkRecord(ownerId = owner, caseAId = caseAId, caseBId = caseBId))
        val saved = database.withTransaction {
            live(owner, link.caseAId, "case")
            live(owner, link.caseBId, "case")
            listOf(link.caseAId, link.caseBId).forEach { linkedId ->
                val linkedRemote = dao.shadow(owner, "case", linkedId)
                // A linked case deleted on the server blocks the link, even when the local case
                // row is still live.
                if (linkedRemote?.deleted == true) {
                    throw ValidationException("Связанное дело удалено на сервере")
                }
            }
            // An existing live link for the same pair is returned as it is, with no new revision,
            // history or sync entry, so saving twice is harmless.
            dao.records(owner).filter { it.kind == "case_link" && !it.deleted }.map { RecordCodec.caseLink(it) }
                .firstOrNull { it.caseAId == link.caseAId && it.caseBId == link.caseBId }?.let { return@withTransaction it }
            // A new link starts at revision 1 and has no parent row. Its case is found through the
            // payload, see recordCaseId.
            val row = RecordEntity(owner, link.id, "case_link", null, 1, false, RecordCodec.payload(link))
            val operation = newId()
            dao.putRecord(row)
            history(owner, row, null, "Установлена связь дел", operation)
            syncStore?.enqueue(row.kind, row.id, null, null, row, operation)
            RecordCodec.caseLink(row)
        }
        pendingChanged()
        return saved
    }

    // Soft-deletes a case link after checking its revision and open sync conflicts.
    suspend fun deleteCaseLink(id: String, expectedRevision: Long) {
        val ownerUserId = currentOwner()
        requireUuid(id)
        database.withTransaction {
            val record = dao.record(ownerUserId, id)?.takeIf { it.kind == "case_link" }
                ?: throw ValidationException("Связь не найдена в этом пространстве")
            // Deleting a link that is already deleted returns before the revision check, so a
            // repeated request succeeds quietly.
            if (record.deleted) return@withTransaction
            if (record.revision != expectedRevision) throw StaleRevisionException()
            val store = syncStore
            if (store?.hasOpenConflict("case_link", id) == true) {
                throw ValidationException("Сначала решите конфликт этой связи")
            }
            // The row is kept and only marked deleted at the next revision, so sync and history
            // can still refer to it.
            val deleted = record.copy(revision = record.revision + 1, deleted = true)
            val operationId = newId()
            dao.putRecord(deleted)
            store?.enqueue("case_link", id, null, record, deleted, operationId)
            val entry = HistoryEntry(
                ownerId = ownerUserId,
                entityKind = "case_link",
                entityId = id,
                caseId = RecordCodec.caseLink(record).caseAId,
                entityRevision = deleted.revision,
                atMillis = clock(),
                operationId = operationId,
                summary = "Связь дел удалена",
                changes = listOf(HistoryChange("deleted", "Связь удалена", "Нет", "Да"))
            )
            dao.insertHistory(RecordCodec.history(entry))
        }
        pendingChanged()
    }

    // Works like saveCase, but the hearing must point at a live case and cannot move to another
    // case. That case id becomes the row's parentId and is passed to writeCustom, so field history
    // is filed under the case.
    suspend fun saveHearing(record: HearingRecord, customValues: Map<String, FieldValueData> = emptyMap()): HearingRecord {
        val owner = currentOwner()
        val saved = database.withTransaction {
            val previous = previous(owner, record.id, "hearing", record.revision, record.ownerId, record.deleted)
            live(owner, record.caseId, "case")
            if (previous != null && previous.parentId != record.caseId) {
                throw ValidationException("Заседание нельзя перенести в другое дело")
            }
            val normalized = RecordRules.hearing(record)
            val customChanges = customChanges(owner, FieldScope.HEARING, record.id, customValues)
            val payload = RecordCodec.payload(normalized)
            // Nothing changed: keep the stored row untouched
            if (previous != null && previous.payload == payload && customChanges.isEmpty()) {
                return@withTransaction RecordCodec.hearing(previous)
            }
            val row = RecordEntity(
                owner, record.id, "hearing", record.caseId, (previous?.revision ?: 0L) + 1, false, payload
            )
            dao.putRecord(row)
            val operation = newId()
            history(owner, row, previous, if (previous == null) "Добавлено заседание" else "Изменено заседание", operation)
            syncStore?.enqueue("hearing", row.id, row.parentId, previous, row, operation)
            writeCustom(owner, FieldScope.HEARING, row.id, record.caseId, customChanges, operation)
            RecordCodec.hearing(row)
        }
        pendingChanged()
        return saved
    }

    // Same flow as saveHearing without custom fields. An unchanged payload returns the stored
    // event with no new revision, history or sync entry.
    suspend fun saveEvent(record: CaseEventRecord): CaseEventRecord {
        val owner = currentOwner()
        val saved = database.withTransaction {
            val previous = previous(owner, record.id, "case_event", record.revision, record.ownerId, record.deleted)
            live(owner, record.caseId, "case")
            if (previous != null && previous.parentId != record.caseId) {
                throw ValidationException("Событие нельзя перенести в другое дело")
            }
            val normalized = RecordRules.event(record)
            val payload = RecordCodec.payload(normalized)
            // Nothing changed: keep the stored row untouched
            if (previous != null && previous.payload == payload) {
                return@withTransaction RecordCodec.event(previous)
            }
            val row = RecordEntity(
                owner, record.id, "case_event", record.caseId, (previous?.revision ?: 0L) + 1, false, payload
            )
            val operation = newId()
            dao.putRecord(row)
            history(owner, row, previous, if (previous == null) "Добавлено событие" else "Изменено событие", operation)
            syncStore?.enqueue("case_event", row.id, row.parentId, previous, row, operation)
            RecordCodec.event(row)
        }
        pendingChanged()
        return saved
    }

    // Wraps the private overload in a transaction. hideDefinition reuses that overload inside its
    // own transaction.
    suspend fun saveDefinition(record: FieldDefinition): FieldDefinition {
        val ownerId = currentOwner()
        return database.withTransaction { saveDefinition(ownerId, record) }.also { pendingChanged() }
    }
    // The second argument tells the enforcement rules whether this is a create. The case must be
    // live and the enforcement cannot change case.
    suspend fun saveEnforcement(record: EnforcementRecord): EnforcementRecord {
        val ownerId = currentOwner()
        return database.withTransaction {
            val before = previous(ownerId, record.id, "enforcement", record.revision, record.ownerId, record.deleted)
            live(ownerId, record.caseId, "case")
            if (before != null && before.parentId != record.caseId) throw ValidationException("Исполнительное производство нельзя перенести в другое дело")
            val normalized = EnforcementRules.enforcement(record, before == null)
            val payload = RecordCodec.payload(normalized)
            // Nothing changed: keep the stored revision and skip history and sync.
            if (before != null && before.payload == payload) return@withTransaction RecordCodec.enforcement(before)
            RecordEntity(ownerId, record.id, "enforcement", record.caseId, (before?.revision ?: 0L) + 1, false, payload).let {
                val operation = newId()
                dao.putRecord(it)
                history(ownerId, it, before, if (before == null) "Добавлено исполнительное производство" else "Изменено исполнительное производство", operation)
                syncStore?.enqueue(it.kind, it.id, it.parentId, before, it, operation)
                RecordCodec.enforcement(it)
            }
        }.also { pendingChanged() }
    }

    // The payment's parent is its enforcement, and the payment's case must equal that
    // enforcement's case. A non-property requirement blocks new payments but still lets existing
    // ones be edited.
    suspend fun saveEnforcementPayment(record: EnforcementPaymentRecord): EnforcementPaymentRecord {
        val ownerId = currentOwner()
        val saved = database.withTransaction {
            val before = previous(ownerId, record.id, "enforcement_payment", record.revision, record.ownerId, record.deleted)
            val enforcement = RecordCodec.enforcement(live(ownerId, record.enforcementId, "enforcement"))
            // Only checks that the case is still live; the record itself is not needed.
            live(ownerId, enforcement.caseId, "case")
            if (enforcement.caseId != record.caseId) throw ValidationException("Выплата относится к другому делу")
            if (before != null && before.parentId != record.enforcementId) {
                throw ValidationException("Выплату нельзя перенести в другое производство")
            }
            if (before == null && enforcement.requirementType == EnforcementRequirement.NON_PROPERTY) {
                throw ValidationException("Для неимущественного требования новые выплаты не добавляются")
            }
            val prepared = EnforcementRules.payment(record)
            val encoded = RecordCodec.payload(prepared)
            if (before != null && before.payload == encoded) return@withTransaction RecordCodec.enforcementPayment(before)
            val row = RecordEntity(ownerId, record.id, "enforcement_payment", record.enforcementId, 1L + (before?.revision ?: 0L), false, encoded)
            val operationId = newId()
            dao.putRecord(row)
            history(
                ownerId,
                row,
                before,
                if (before == null) "Добавлена выплата" else "Изменена выплата",
                operationId
            )
            syncStore?.enqueue(row.kind, row.id, row.parentId, before, row, operationId)
            RecordCodec.enforcementPayment(row)
        }
        pendingChanged()
        return saved
    }

    // The target kind follows the scope: a CASE rule must target a live case, and any other scope
    // with a target must target a live hearing whose case is also live. Only one live rule may
    // exist per scope and target.
    suspend fun saveReminderRule(record: ReminderRuleRecord): ReminderRuleRecord {
        val owner = currentOwner()
        return database.withTransaction {
            val before = previous(owner, record.id, "reminder_rule", record.revision, record.ownerId, record.deleted)
            val normalized = ReminderRuleRules.normalize(record)
            val target = normalized.targetId?.let { live(owner, it, if (normalized.scope == ReminderScope.CASE) "case" else "hearing") }
            target?.takeIf { it.kind == "hearing" }?.let { live(owner, requireNotNull(it.parentId), "case") }
            // Every other live rule is compared with the incoming record's scope and target, so an
            // owner-wide rule also counts as a duplicate of another owner-wide rule.
            val duplicate = dao.records(owner).filter { it.kind == "reminder_rule" && !it.deleted && it.id != record.id }.map(RecordCodec::reminderRule).any { it.scope == record.scope && it.targetId == record.targetId }
            if (duplicate) throw ValidationException("Для этой области уже есть правило. Измените существующее")
            val payload = RecordCodec.payload(normalized)
            // For a create, before is null, so this comparison is false and the rule is always
            // written.
            if (before?.payload == payload) return@withTransaction RecordCodec.reminderRule(before)
            // The target id is stored as parentId, which lets recordCaseId and delete find rules
            // under a case or hearing.
            val row = RecordEntity(owner, record.id, "reminder_rule", normalized.targetId, (before?.revision ?: 0L) + 1L, false, payload)
            val operation = newId()
            dao.putRecord(row)
            history(owner, row, before, "Изменены напоминания", operation)
            syncStore?.enqueue(row.kind, row.id, row.parentId, before, row, operation)
            RecordCodec.reminderRule(row)
        }.also { pendingChanged() }
    }

    // The revision is read and checked outside a transaction. saveReminderRule then checks it
    // again inside its own transaction, so a concurrent change still ends in
    // StaleRevisionException.
    suspend fun disableReminderRule(id: String, expectedRevision: Long): ReminderRuleRecord {
        val owner = currentOwner()
        val row = live(owner, id, "reminder_rule")
        if (row.revision != expectedRevision) throw StaleRevisionException()
        return saveReminderRule(RecordCodec.reminderRule(row).copy(enabled = false))
    }

    // Runs inside the caller's transaction. Once any value uses the definition, its type and scope
    // are fixed, and every choice option picked by a stored value must stay. For example, values
    // pointing at options a and b allow removing option c but not b.
    private suspend fun saveDefinition(ownerId: String, record: FieldDefinition): FieldDefinition {
        val before = previous(ownerId, record.id, "field_definition", record.revision, record.ownerId, record.deleted)
        val value = RecordRules.definition(record)
        before?.let {
            val old = RecordCodec.definition(it)
            val used = dao.valuesUsing(ownerId, record.id)
            if (used.isNotEmpty()) {
                if (old.type != value.type || old.scope != value.scope) {
                    throw ValidationException("Тип и область используемого поля нельзя менять без переноса значений")
                }
                val selected = used.map { row -> row.valueJson }
                    .map { json -> RecordCodec.fieldData(json) }
                    .filterIsInstance<FieldValueData.ChoiceValue>()
                    .map { it.optionId }
                if (selected.any { option -> value.options.none { it.id == option } }) {
                    throw ValidationException("Вариант уже используется и должен остаться в поле")
                }
            }
        }
        val payload = RecordCodec.payload(value)
        // An unchanged payload returns the stored definition with no new revision, history or sync
        // entry.
        if (before?.payload == payload) return RecordCodec.definition(before)
        val row = RecordEntity(ownerId, record.id, "field_definition", null, (before?.revision ?: 0L) + 1, false, payload)
        val op = newId()
        dao.putRecord(row)
        history(ownerId, row, before, if (before == null) "Создано дополнительное поле" else "Изменено дополнительное поле", op)
        syncStore?.enqueue("field_definition", row.id, null, before, row, op)
        return RecordCodec.definition(row)
    }

    // Hiding is a save with hidden set, so it passes the same revision and usage checks and writes
    // history and a sync entry. After that, customChanges rejects any change to values of this
    // field.
    suspend fun hideDefinition(id: String, expectedRevision: Long) {
        val ownerId = currentOwner()
        database.withTransaction {
            val definition = RecordCodec.definition(live(ownerId, id, "field_definition"))
            if (definition.revision != expectedRevision) throw StaleRevisionException()
            saveDefinition(ownerId, definition.copy(hidden = true))
        }
        pendingChanged()
    }

    // The profile row is keyed by the owner id, so live(owner, owner) finds it. The declared owner
    // is checked before the transaction starts.
    suspend fun saveProfile(profile: ProfileRecord): ProfileRecord {
        val owner = currentOwner()
        declaredOwner(owner, profile.ownerId)
        val saved = database.withTransaction {
            val store = syncStore
            if (store?.hasOpenConflict("profile", owner) == true) {
                throw ValidationException("Сначала решите конфликт профиля. Черновик остался в форме")
            }
            val before = live(owner, owner, "profile")
            if (profile.revision != before.revision) throw StaleRevisionException()
            // A blank timezone is stored as null. A non-blank one is trimmed and must be a zone id
            // known to java.time, e.g. " Europe/Moscow " is stored as Europe/Moscow, while an
            // unknown name fails.
            val timezone = profile.defaultTimezone?.trim()?.takeIf { it.isNotEmpty() }
            if (timezone != null && timezone !in ZoneId.getAvailableZoneIds()) {
                throw ValidationException("Выберите действующий часовой пояс IANA")
            }
            // The owner is set to the current one, so a profile sent with an empty owner is stored
            // with the owner filled in.
            val normalized = profile.copy(ownerId = owner, defaultTimezone = timezone)
            val payload = RecordCodec.payload(normalized)
            // Unchanged payload: keep the stored revision and record no history.
            if (payload == before.payload) return@withTransaction RecordCodec.profile(before)
            // Copying the stored row keeps its id, kind and parent and changes only the revision
            // and payload.
            val after = before.copy(revision = before.revision + 1L, payload = payload)
            val operation = newId()
            dao.putRecord(after)
            history(owner, after, before, "Изменены настройки профиля", operation)
            store?.enqueue("profile", after.id, null, before, after, operation)
            RecordCodec.profile(after)
        }
        pendingChanged()
        return saved
    }

    // Each public delete fixes the kind, so delete refuses an id that belongs to another kind.
    suspend fun deleteCase(id: String, expectedRevision: Long) = delete(id, expectedRevision, "case")

    suspend fun deleteHearing(id: String, expectedRevision: Long) = delete(id, expectedRevision, "hearing")

    suspend fun deleteEvent(id: String, expectedRevision: Long) = delete(id, expectedRevision, "case_event")

    suspend fun deleteEnforcement(id: String, expectedRevision: Long) =
        delete(id, expectedRevision, "enforcement")

    suspend fun deleteEnforcementPayment(id: String, expectedRevision: Long) =
        delete(id, expectedRevision, "enforcement_payment")

    // Deletes a record together with its dependent records, reminder rules, case links and field values,
    // writing history for each inside one local transaction.
    private suspend fun delete(id: String, revision: Long, kind: String) {
        val owner = currentOwner()
        requireUuid(id)
        database.withTransaction {
            val row = dao.record(owner, id)?.takeIf { it.kind == kind }
                ?: throw ValidationException("Запись не найдена в этом локальном пространстве")
            // The conflict check comes before the deleted check, so an open conflict blocks even a
            // repeated delete.
            if (syncStore?.hasOpenConflict(kind, id) == true) {
                throw ValidationException("Сначала решите конфликт этой записи")
            }
            // A row that is already deleted returns before the revision check, so repeating a
            // delete does nothing.
            if (row.deleted) return@withTransaction
            if (row.revision != revision) throw StaleRevisionException()
            // requireNotNull throws when the row's case cannot be resolved. For anything other
            // than a case, the owning case must still be live.
            val caseId = requireNotNull(recordCaseId(owner, row))
            if (kind != "case") live(owner, caseId, "case")
            val records = dao.records(owner)
            // Direct children are gathered only for cases and enforcements. A payment, hearing or
            // event removes just itself together with its rules and field values.
            val direct = if (kind in setOf("case", "enforcement")) {
                records.filter { !it.deleted && it.parentId == id && it.kind in setOf("hearing", "case_event", "enforcement", "enforcement_payment") }
            } else {
                emptyList()
            }
            // For a case, payments one level deeper under its enforcements are added. For example,
            // case C with enforcement E and payments P1 and P2 deletes C, E, P1 and P2.
            val extra = direct.filter { kind == "case" && it.kind == "enforcement" }.map { it.id }
            val extraRecords = records.filter { !it.deleted && it.kind == "enforcement_payment" && it.parentId in extra }
            val ids = (listOf(row) + direct + extraRecords).map { it.id }.toSet()
            // Reminder rules go with any record removed here, because their parentId is their
            // target.
            val rules = records.filter { !it.deleted && it.kind == "reminder_rule" && it.parentId in ids }
            // For a case, every live link that names it on either side is removed.
            val links = if (kind == "case") records.filter { it.kind == "case_link" && !it.deleted && RecordCodec.caseLink(it).otherCaseId(id) != null } else emptyList()
            val deleted = listOf(row) + direct + extraRecords + rules + links
            val operation = newId()
            // Only the root record is queued for sync. The cascaded rows, rules, links and values
            // are marked deleted here with history but get no sync entry of their own.
            syncStore?.enqueue(kind, row.id, row.parentId, row, row.copy(deleted = true), operation)
            deleted.forEach { item ->
                dao.putRecord(item.copy(revision = item.revision + 1, deleted = true))
                dao.insertHistory(RecordCodec.history(HistoryEntry(
                    ownerId = owner,
                    entityKind = item.kind,
                    entityId = item.id,
                    caseId = caseId,
                    entityRevision = item.revision + 1,
                    atMillis = clock(),
                    operationId = operation,
                    summary = when (item.kind) {
                        "case" -> "Дело удалено"
                        "hearing" -> "Заседание удалено"
                        "enforcement" -> "Исполнительное производство удалено"
                        "enforcement_payment" -> "Выплата удалена"
                        else -> "Событие удалено"
                    },
                    changes = listOf(HistoryChange("deleted", "Удалено", "Нет", "Да"))
                )))
            }
            // Field values whose target is any removed record are marked deleted in the same
            // transaction.
            val deletedIds = deleted.map { it.id }.toSet()
            dao.values(owner).filter { !it.deleted && it.targetId in deletedIds }.forEach { value ->
                dao.putValue(value.copy(revision = value.revision + 1, deleted = true))
                dao.insertHistory(RecordCodec.history(HistoryEntry(
                    ownerId = owner,
                    entityKind = "field_value",
                    entityId = value.id,
                    caseId = caseId,
                    entityRevision = value.revision + 1,
                    atMillis = clock(),
                    operationId = operation,
                    summary = "Значение поля удалено вместе с записью",
                    changes = listOf(HistoryChange("deleted", "Удалено", "Нет", "Да"))
                )))
            }
        }
        pendingChanged()
    }

    // Errors from the callback are swallowed, so a failed notification cannot fail a save that has
    // already committed. Without a sync store nothing is called.
    private fun pendingChanged() {
        if (syncStore != null) runCatching { onPendingChanged() }
    }

    // Needs a sync account. Builds a GuestCaseImportStore over this database and computes a
    // preview of importing cases from the given snapshot inside a transaction.
    suspend fun previewGuestCases(
        source: AppSnapshot,
        provenance: GuestSourceTransfer? = null,
    ): GuestCaseImportPreview {
        currentOwner()
        val account = syncAccount
            ?: throw ValidationException("\u0421\u043d\u0430\u0447\u0430\u043b\u0430 \u0432\u043e\u0439\u0434\u0438\u0442\u0435 \u0432 \u0430\u043a\u043a\u0430\u0443\u043d\u0442")
        return database.withTransaction {
            GuestCaseImportStore(dao, requiredSync(), account, clock).preview(source, provenance)
        }
    }

    // Copies the selected cases through GuestCaseImportStore in one transaction. The fingerprint,
    // provenance and guard are passed on unchanged, and pending work is signalled afterwards.
    suspend fun copyGuestCases(
        source: AppSnapshot,
        selectedCaseIds: Set<String>,
        sourceFingerprint: String,
        provenance: GuestSourceTransfer? = null,
        guard: () -> Boolean = { true },
    ): GuestCaseImportResult {
        currentOwner()
        val account = syncAccount
            ?: throw ValidationException("\u0421\u043d\u0430\u0447\u0430\u043b\u0430 \u0432\u043e\u0439\u0434\u0438\u0442\u0435 \u0432 \u0430\u043a\u043a\u0430\u0443\u043d\u0442")
        return database.withTransaction {
            GuestCaseImportStore(dao, requiredSync(), account, clock)
                .copy(source, selectedCaseIds, sourceFingerprint, provenance, guard)
        }.also { pendingChanged() }
    }

    // Both flows are derived from snapshots, so they update whenever a new snapshot is emitted.
    fun getSyncSummary(): Flow<SyncSummary> = SyncSummaryFlow(snapshots)

    fun getSyncConflicts(): Flow<List<SyncConflictView>> = SyncConflictsFlow(snapshots)

    suspend fun syncCursor(): String? = dao.syncMeta(currentOwner())?.cursor
    // True when there is no sync meta, when bootstrap has not finished, or when no generation is
    // recorded.
    suspend fun needsBootstrap(): Boolean = dao.syncMeta(currentOwner())?.let { !it.bootstrapped || it.generation == null } ?: true

    override fun close() = database.close()

    // Asks the sync store for its next operation inside a transaction; the result may be null.
    suspend fun freezeNextOperation(): SyncOperation? {
        currentOwner()
        return database.withTransaction { requiredSync().next() }
    }

    // Passes the server's result for an operation to the sync store in one transaction.
    suspend fun acknowledgeSync(result: SyncOperationResult) {
        currentOwner()
        database.withTransaction { requiredSync().acknowledge(result) }
    }

    // A blank cursor fails require before anything is written. The bootstrap flag and optional
    // generation go to the sync store.
    suspend fun applyBootstrap(
        items: List<RemoteEntity>,
        cursor: String,
        generation: String? = null,
    ) {
        currentOwner()
        require(cursor.isNotBlank())
        database.withTransaction { requiredSync().apply(items, cursor, bootstrap = true, generation) }
    }

    // Incremental changes go through the same apply path without the bootstrap flag.
    suspend fun applyChanges(items: List<RemoteEntity>, cursor: String) {
        currentOwner()
        require(cursor.isNotBlank())
        database.withTransaction { requiredSync().apply(items, cursor) }
    }

    // Applies entities without moving the cursor.
    suspend fun applyRemoteEntities(items: List<RemoteEntity>) {
        currentOwner()
        database.withTransaction { requiredSync().apply(items) }
    }

    suspend fun markSyncError(message: String) {
        currentOwner()
        database.withTransaction { requiredSync().error(message) }
    }

    suspend fun markSyncSuccess() {
        currentOwner()
        database.withTransaction { requiredSync().success() }
    }

    // Resolves a conflict by operation id, keeping either the local or the remote side, checked
    // against the expected revision; pending work is signalled afterwards.
    suspend fun resolveSyncConflict(
        operationId: String,
        keepLocal: Boolean,
        expectedRevision: Long,
    ) {
        currentOwner()
        database.withTransaction {
            requiredSync().resolve(operationId, keepLocal, expectedRevision)
        }
        pendingChanged()
    }

    // Queues a raw request for an entity through the sync store and returns the store's id.
    suspend fun queueAction(kind: String, entityId: String, requestPath: String, bodyJson: String): String {
        currentOwner()
        return database.withTransaction {
            requiredSync().queueAction(kind, entityId, requestPath, bodyJson)
        }.also { pendingChanged() }
    }

    // Reads the server shadow for one entity outside a transaction and returns null when there is
    // none.
    suspend fun getRemoteEntity(kind: String, id: String): RemoteEntity? {
        val owner = currentOwner()
        return dao.shadow(owner, kind, id)?.let { RemoteEntity(kind, it.json) }
    }

    private val _pendingCount = MutableStateFlow(0)
    val pendingCount: StateFlow<Int> = _pendingCount

    // Lists all server shadows of one kind for the current owner.
    suspend fun remoteEntities(kind: String): List<RemoteEntity> =
        dao.shadows(currentOwner()).filter { it.kind == kind }.map { RemoteEntity(kind, it.json) }

    suspend fun replaceRemoteCollection(kind: String, items: List<RemoteEntity>) {
        // The owner is resolved first; its value is not passed on to the sync store.
        currentOwner()
        database.withTransaction { requiredSync().replaceCollection(kind, items) }
    }

    suspend fun pendingActions(): List<SyncOperation> {
        // The owner is resolved first; its value is not passed on to the sync store.
        currentOwner()
        return database.withTransaction { requiredSync().pendingActions() }
    }

    // The generation recorded by the last bootstrap, or null before one.
    suspend fun syncGeneration(): String? = dao.syncMeta(currentOwner())?.generation

    // Lists the owner's court requests mapped to domain objects.
    suspend fun courtRequests(): List<CourtRequest> =
        dao.courtRequests(currentOwner()).map { it.domain() }

    // Queues a court-card preview for a case id of which only the UUID form is checked, so a
    // preview can exist before saveCase creates the case and consumes the request. The URL is
    // trimmed and must be non-blank and at most 3000 characters.
    suspend fun queueCourtPreview(caseId: String, url: String, draftJson: String?): String {
        val owner = currentOwner()
        requireUuid(caseId)
        val source = url.trim()
        if (source.isBlank() || source.length > 3000) throw ValidationException("Укажите ссылку на карточку суда")
        return database.withTransaction {
            // Without a sync store requests are not bound to a server generation.
            val generation = if (syncStore == null) "guest-unbound" else courtGeneration(owner)
            // An open request for the same case and source is reused instead of queuing a new one.
            dao.courtRequests(owner).lastOrNull {
                it.caseId == caseId && it.kind == "preview" && it.sourceUrl == source &&
                    it.phase in setOf("pending", "accepted") && (syncStore == null || it.generation == generation)
            }?.let { return@withTransaction it.id }
            val id = newId()
            // The body carries the request's own id as operation_id together with the source URL.
            val payload = JSONObject().put("operation_id", id).put("source_url", source).toString()
            // nextCourtTime keeps creation times strictly increasing for this owner.
            val now = nextCourtTime(owner)
            putCourt(owner, CourtRequest(id, caseId, "preview", generation, source, payload, createdAtMillis = now, updatedAtMillis = now, draftJson = draftJson))
            id
        }.also { pendingChanged() }
    }

    // The case must be live and carry a source URL. The URL goes into the body only for guest
    // requests, while account requests send just the operation id.
    suspend fun queueCourtRefresh(caseId: String): String {
        val owner = currentOwner()
        return database.withTransaction {
            val case = RecordCodec.case(live(owner, caseId, "case"))
            val url = case.sourceUrl ?: throw ValidationException("Сначала укажите ссылку в карточке дела")
            // Without a sync store requests are not bound to a server generation.
            val generation = if (syncStore == null) "guest-unbound" else courtGeneration(owner)
            // An open request for the same case and source is reused instead of queuing a new one.
            dao.courtRequests(owner).lastOrNull {
                it.caseId == caseId && it.kind == "refresh" && it.sourceUrl == url &&
                    it.phase in setOf("pending", "accepted") && (syncStore == null || it.generation == generation)
            }?.let { return@withTransaction it.id }
            val id = newId()
            val payload = JSONObject().put("operation_id", id)
                .also { if (syncStore == null) it.put("source_url", url) }.toString()
            val now = nextCourtTime(owner)
            putCourt(owner, CourtRequest(id, caseId, "refresh", generation, url, payload, createdAtMillis = now, updatedAtMillis = now))
            id
        }.also { pendingChanged() }
    }

    // With no sync store the case is saved with a local preview, otherwise with a calendar
    // preview; either way it happens in one transaction.
    suspend fun saveCaseWithCourtPreview(
        record: CaseRecord,
        customValues: Map<String, FieldValueData>,
        previewRequestId: String,
        proceedingChoice: ProceedingChoice,
    ): CaseRecord {
        val owner = currentOwner()
        if (syncStore == null) {
            return database.withTransaction {
                saveCaseWithLocalPreview(
                    record = record,
                    owner = owner,
                    previewRequestId = previewRequestId,
                    customValues = customValues,
                    proceedingChoice = proceedingChoice,
                )
            }
        }
        return database.withTransaction {
            saveCaseWithCalendarPreview(
                record = record,
                owner = owner,
                previewRequestId = previewRequestId,
                customValues = customValues,
                proceedingChoice = proceedingChoice,
            )
        }.also { pendingChanged() }
    }

    // Accepts progress updates for a stored request while its identity stays fixed: case, kind,
    // generation, source and body must match, and a remote id cannot change once set. A consumed
    // request ignores updates. updatedAtMillis always moves forward, e.g. stored 1000 with clock
    // 900 gives 1001, and the stored draft is kept whatever the incoming one holds.
    suspend fun updateCourtRequest(request: CourtRequest) {
        val owner = currentOwner()
        database.withTransaction {
            val current = dao.courtRequest(owner, request.id)
                ?: throw ValidationException("Запрос не найден в этом аккаунте")
            if (current.phase == "consumed") return@withTransaction
            if (current.caseId != request.caseId ||
                current.kind != request.kind ||
                current.generation != request.generation ||
                current.sourceUrl != request.sourceUrl ||
                current.bodyJson != request.bodyJson
            ) {
                throw ValidationException("Содержимое запроса уже зафиксировано")
            }
            if (current.remoteId != null && current.remoteId != request.remoteId) {
                throw ValidationException("Сервер подтвердил другой запрос")
            }
            putCourt(
                owner = owner,
                value = request.copy(
                    updatedAtMillis = maxOf(clock(), current.updatedAtMillis + 1),
                    draftJson = current.draftJson,
                ),
            )
        }
    }

    // Guest workspaces only, and the generation must be a UUID. A request that is not eligible is
    // returned unchanged instead of raising an error.
    suspend fun bindGuestCourtGeneration(id: String, generation: String): CourtRequest {
        val owner = currentOwner()
        if (syncStore != null) throw ValidationException("Это запрос аккаунта")
        requireUuid(generation)
        return database.withTransaction {
            val current = dao.courtRequest(owner, requireUuid(id))
                ?: throw ValidationException("Запрос не найден")
            // Only a pending, unsent guest request can receive a generation.
            if (current.generation != "guest-unbound" ||
                current.phase != "pending" ||
                current.remoteId != null
            ) {
                return@withTransaction current.domain()
            }
            val bound = current.copy(generation = generation)
            dao.putCourtRequest(bound)
            bound.domain()
        }
    }

    // Guest workspaces only. A request that already succeeded returns quietly, so a repeated
    // response does no harm. Otherwise the request must be a refresh with its active flag set and
    // its case live; GuestCourtStore ingests the response before the request is marked succeeded
    // with the response stored.
    suspend fun completeGuestCourtRefresh(id:String,responseJson:String){
        val owner=currentOwner()
        if(syncStore!=null)throw ValidationException("Это запрос аккаунта")
        database.withTransaction{
            val row=dao.courtRequest(owner,requireUuid(id))?.domain()
                ?: throw ValidationException("Запрос не найден")
            if(row.phase=="succeeded")return@withTransaction
            if(row.kind!="refresh"||!row.active){
                throw ValidationException("Запрос уже не актуален")
            }
            val case=RecordCodec.case(live(owner,row.caseId,"case"))
            GuestCourtStore(dao,owner,clock).ingest(
                case,row,JSONObject(responseJson))
            putCourt(owner,row.copy(
                phase="succeeded",responseJson=responseJson,error=null,
                updatedAtMillis=maxOf(clock(),row.updatedAtMillis+1)
            ))
        }
    }
    // Accounts get an empty list, while guests get the details held by GuestCourtStore.
    suspend fun guestCourtDetails():List<RemoteEntity>{
        val owner=currentOwner()
        return if(syncStore!=null)emptyList()
        else database.withTransaction{GuestCourtStore(dao,owner,clock).details()}
    }
    // Allowed only in a guest workspace; the transfer is built by GuestCourtStore from the given
    // snapshot.
    suspend fun guestSourceTransfer(source:AppSnapshot):GuestSourceTransfer{
        val owner=currentOwner()
        return if(syncStore!=null)throw ValidationException("Источник должен быть локальными делами телефона")
        else database.withTransaction{GuestCourtStore(dao,owner,clock).transfer(source)}
    }
    // Accounts get an empty list; the optional case id is passed on to GuestCourtStore.
    suspend fun guestCourtReviews(caseId:String?=null):List<GuestCourtReview>{
        val owner=currentOwner()
        return if(syncStore!=null)emptyList()
        else database.withTransaction{GuestCourtStore(dao,owner,clock).reviews(caseId)}
    }

    // Passes the decision, with the review's version and an optional target and target revision,
    // to GuestCourtStore inside a transaction.
    suspend fun decideGuestCourtReview(
        id: String,
        version: Long,
        action: String,
        targetId: String? = null,
        targetRevision: Long? = null,
    ) {
        val owner = currentOwner()
        // Guest review decisions are only taken locally, without a linked account.
        if (syncStore != null) {
            throw ValidationException("Это локальное решение без аккаунта")
        }
        database.withTransaction {
            GuestCourtStore(dao, owner, clock).decide(
                id,
                version,
                action,
                targetId,
                targetRevision,
            )
        }
    }

    // Returns false rather than failing when the draft no longer fits. The request must exist, be
    // a preview for this case that is not consumed, and be the last preview returned for the case.
    // Drafts over 262144 characters raise an exception instead.
    suspend fun saveCourtDraft(caseId: String, requestId: String, draftJson: String): Boolean {
        val owner = currentOwner()
        requireUuid(caseId)
        requireUuid(requestId)
        if (draftJson.length > 262144) {
            throw ValidationException("Черновик слишком большой")
        }
        return database.withTransaction {
            val current = dao.courtRequest(owner, requestId) ?: return@withTransaction false
            if (current.caseId != caseId ||
                current.kind != "preview" ||
                current.phase == "consumed") {
                return@withTransaction false
            }
            val latest =
                dao.courtRequests(owner).lastOrNull {
                    it.caseId == caseId && it.kind == "preview"
                }
                    ?: return@withTransaction false
            if (latest.id != requestId) return@withTransaction false
            // The draft's trimmed source field must equal either the request's URL or the
            // source_url from the server response.
            val requestedSource = JSONObject(draftJson).optString("source").trim()
            val canonicalSource =
                current.responseJson?.let {
                    JSONObject(it).optString("source_url")
                }
            if (requestedSource !in setOf(current.sourceUrl, canonicalSource)) return@withTransaction false
            // An identical draft returns true without writing.
            if (current.draftJson != draftJson) {
                dao.putCourtRequest(
                    current.copy(
                        draftJson = draftJson,
                    ),
                )
            }
            true
        }
    }

    // Account court requests are bound to the server generation that a finished bootstrap records;
    // before that they are refused.
    internal suspend fun courtGeneration(owner: String): String {
        val sync = dao.syncMeta(owner)
        if (sync?.bootstrapped != true || sync.generation == null) {
            throw ValidationException("Сначала завершите синхронизацию с кабинетом")
        }
        return sync.generation
    }

    // Writes the domain request as a row of the given owner, field by field.
    internal suspend fun putCourt(owner: String, value: CourtRequest) {
        dao.putCourtRequest(
            CourtRequestEntity(
                owner,
                value.id,
                value.caseId,
                value.kind,
                value.generation,
                value.sourceUrl,
                value.bodyJson,
                value.phase,
                value.remoteId,
                value.responseJson,
                value.error,
                value.createdAtMillis,
                value.updatedAtMillis,
                value.draftJson,
            ),
        )
    }

    // Keeps createdAtMillis strictly increasing for each owner even when the clock stalls or goes
    // back. For example, with latest 5000 and clock 4990 it returns 5001, and with clock 6000 it
    // returns 6000.
    internal suspend fun nextCourtTime(owner: String): Long {
        val now = clock()
        val latest = dao.courtRequests(owner).maxOfOrNull { it.createdAtMillis } ?: 0L
        return maxOf(now, latest + 1)
    }

    // Maps a stored row back to the domain type one field at a time; the owner is dropped.
    internal fun CourtRequestEntity.domain() = CourtRequest(
        id = id,
        caseId = caseId,
        kind = kind,
        generation = generation,
        sourceUrl = sourceUrl,
        bodyJson = bodyJson,
        phase = phase,
        remoteId = remoteId,
        responseJson = responseJson,
        error = error,
        createdAtMillis = createdAtMillis,
        updatedAtMillis = updatedAtMillis,
        draftJson = draftJson
    )

    // Clearing the cursor and the bootstrapped flag makes needsBootstrap return true, so the next
    // sync runs a full bootstrap. Until it finishes, courtGeneration refuses new account court
    // requests. The generation itself is kept.
    suspend fun invalidateSyncCursor() {
        val owner = currentOwner()
        database.withTransaction {
            val meta = dao.syncMeta(owner)
                ?: throw ValidationException("Это локальное пространство без синхронизации")
            // Drops the stored cursor and completion flag and bumps the revision.
            dao.putSyncMeta(meta.copy(cursor = null, bootstrapped = false, revision = meta.revision + 1))
        }
    }

    // Used by every sync-only method, so a guest workspace gets a validation error instead of a
    // null dereference.
    private fun requiredSync(): LocalSyncStore =
        syncStore ?: throw ValidationException("Это локальное пространство без синхронизации")

    // One pending custom field write: before is null for a new value, and value is already
    // normalized.
    private data class CustomChange(
        val definition: FieldDefinition,
        val before: FieldValueEntity?,
        val value: FieldValueData
    )

    companion object {
        // Gives each server origin and owner pair its own database file. The sync account is bound
        // to the same owner that is passed as the override, which satisfies the check in the
        // constructor.
        fun forAccount(
            context: Context,
            origin: String,
            ownerId: String,
            onPendingChanged: () -> Unit = {}
        ): LocalRepository {
            val normalized = canonicalOrigin(origin)
            return LocalRepository(
                context,
                accountDatabaseName(normalized, ownerId),
                ownerId,
                syncAccount = SyncAccount(normalized, ownerId),
                onPendingChanged = onPendingChanged
            )
        }

        // Hashes the canonical origin, a NUL separator and the owner id with SHA-256 into 64
        // lowercase hex digits. Equivalent spellings of one origin therefore map to the same file,
        // and the name passes the constructor's name check.
        fun accountDatabaseName(origin: String, ownerId: String): String {
            requireUuid(ownerId)
            val bytes = MessageDigest.getInstance("SHA-256")
                .digest("${canonicalOrigin(origin)}\u0000$ownerId".toByteArray())
            val hash = bytes.joinToString("") { "%02x".format(it) }
            return "talsanor-account-$hash.db"
        }

        fun canonicalOrigin(origin: String): String {
            val uri = try {
                URI(origin.trim())
            } catch (error: Exception) {
                throw ValidationException("Некорректный адрес сервера")
            }
            // URI gives no host for input without a scheme, such as example.com, so such input
            // fails here.
            val serverHost = uri.host
                ?.removePrefix("[")
                ?.removeSuffix("]")
                ?.lowercase()
                ?: throw ValidationException("Укажите адрес сервера")
            val scheme = uri.scheme?.lowercase()
            // Only an empty path or a single slash is allowed, and no user info, query or
            // fragment.
            if (
                uri.rawUserInfo != null ||
                uri.rawQuery != null ||
                uri.rawFragment != null ||
                uri.path !in listOf("", "/")
            ) {
                throw ValidationException("Нужен адрес сервера без пути, пароля и параметров")
            }
            // Plain http is accepted only for the loopback names and addresses listed; every other
            // host needs https, and any other scheme is refused.
            if (
                scheme != "https" &&
                (scheme != "http" || serverHost !in setOf("localhost", "127.0.0.1", "10.0.2.2", "::1"))
            ) {
                throw ValidationException("Для сервера требуется HTTPS")
            }
            // URI reports -1 when no port is given.
            if (uri.port != -1 && uri.port !in 1..65535) {
                throw ValidationException("Некорректный порт сервера")
            }
            val port = uri.port
                .takeIf { it != -1 && !(scheme == "https" && it == 443) && !(scheme == "http" && it == 80) }
                ?.let { ":$it" }
                .orEmpty()
            val formattedHost = if (serverHost.contains(':')) "[$serverHost]" else serverHost
            return "$scheme://$formattedHost$port"
        }
    }

}
