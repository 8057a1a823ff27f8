package ru.talsanor.cases.runtime

import android.content.Context
import android.os.Build
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import org.json.JSONObject
import ru.talsanor.cases.auth.GuestSourceSessions
import ru.talsanor.cases.auth.MobileSessions
import ru.talsanor.cases.auth.PreferencesCredentialStorage
import ru.talsanor.cases.auth.SessionSecret
import ru.talsanor.cases.data.LocalRepository
import ru.talsanor.cases.data.SyncCodec
import ru.talsanor.cases.domain.AppSnapshot
import ru.talsanor.cases.domain.StaleRevisionException
import ru.talsanor.cases.domain.ValidationException
import ru.talsanor.cases.network.JsonHttp
import ru.talsanor.cases.network.safeNetworkMessage
import ru.talsanor.cases.reminders.ReminderCoordinator
import ru.talsanor.cases.ui.AutomationFieldUi
import ru.talsanor.cases.ui.ConflictFieldUi
import ru.talsanor.cases.ui.ConnectionBridge
import ru.talsanor.cases.ui.GuestCaseUi
import ru.talsanor.cases.ui.GuestImportUi
import ru.talsanor.cases.ui.HearingAutomationUi
import ru.talsanor.cases.ui.ProposalChoice
import ru.talsanor.cases.ui.ProposalFieldUi
import ru.talsanor.cases.ui.RecordSyncPhase
import ru.talsanor.cases.ui.RecordSyncUi
import ru.talsanor.cases.ui.SessionPhase
import ru.talsanor.cases.ui.SessionUiState
import ru.talsanor.cases.ui.SourceProposalUi
import ru.talsanor.cases.ui.SyncConflictUi
import ru.talsanor.cases.ui.SyncUiState
import ru.talsanor.cases.ui.WorkspaceUiHandle
import ru.talsanor.cases.ui.kadNumberUrl

/**
 * The process-wide connection between the UI and the local stores, the cabinet and the court
 * workflows. Bridge calls never suspend: each one starts its work in the runtime's own scope.
 *
 * Workspace keys: "guest" (phone data, no account), "local:<owner>" (phone data while signed in)
 * and "account:<owner>@<origin>" (the account's own store, synchronized with the cabinet).
 */
class MobileRuntime private constructor(private val context: Context) : ConnectionBridge {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val http = JsonHttp()
    // Separate stores: each writes its whole VaultState, so a shared one would lose the other's data.
    val credentials = MobileSessions(PreferencesCredentialStorage(context, "talsanor-session-vault"), http)
    private val guestSessions = GuestSourceSessions(PreferencesCredentialStorage(context, "talsanor-guest-source"), http)
    private val guestRepository = LocalRepository(context)
    private val guestWorkflow = GuestCourtWorkflow(guestRepository, GuestCourtRequest(guestSessions), GuestCourtGeneration(guestSessions))
    private val drafts = DraftWriteGate()

    private val sessionValue = MutableStateFlow(SessionUiState(phase = SessionPhase.RESTORING))
    override val session: StateFlow<SessionUiState> = sessionValue.asStateFlow()
    private val syncValue = MutableStateFlow(SyncUiState())
    override val sync: StateFlow<SyncUiState> = syncValue.asStateFlow()
    private val workspaceValue = MutableStateFlow(WorkspaceUiHandle())
    override val workspace: StateFlow<WorkspaceUiHandle> = workspaceValue.asStateFlow()
    private val guestImportValue = MutableStateFlow(GuestImportUi())
    override val guestImports: StateFlow<GuestImportUi> = guestImportValue.asStateFlow()

    /** The latest snapshot rendered for each workspace key. */
    val snapshots: MutableMap<String, AppSnapshot> = ConcurrentHashMap()

    /** An opened account store with its sync and court workers. */
    private class Account(
        val key: String,
        val repository: LocalRepository,
        val coordinator: SyncCoordinator,
        val court: CourtWorkflow,
    )

    private val accounts = ConcurrentHashMap<String, Account>()
    private val startup = Mutex()
    private var started = false
    // Session changes (login, logout, source choice) run one at a time.
    private val switching = Mutex()
    @Volatile private var viewingLocal = false
    private var observer: Job? = null
    private val dismissedPrompts = ConcurrentHashMap.newKeySet<String>()

    suspend fun initialize() {
        startup.withLock {
            if (started) return
            started = true
            credentials.initialize()
            guestRepository.initialize()
            scope.launch { observeGuestSnapshots(guestRepository) }
            // A session rejected by the server stays listed but needs a new sign-in.
            scope.launch {
                credentials.active.collect { secret ->
                    if (secret?.reauthenticationRequired == true) {
                        sessionValue.update {
                            if (it.ownerId == secret.ownerId) it.copy(phase = SessionPhase.REAUTH_REQUIRED) else it
                        }
                    }
                }
            }
            switching.withLock {
                val active = credentials.active.value
                try {
                    if (active != null) openSessionWorkspace(active) else openGuest()
                } catch (cancelled: CancellationException) {
                    throw cancelled
                } catch (error: Exception) {
                    workspaceValue.value = WorkspaceUiHandle(
                        key = viewKey(active),
                        loading = false,
                        error = "Не удалось открыть локальные данные этого аккаунта. Они не удалены.",
                    )
                }
            }
        }
    }

    /**
     * Runs while the activity is started: opens the workspace, then synchronizes the account and
     * advances court requests until cancelled.
     */
    suspend fun foregroundLoop() {
        initialize()
        var lastSync = 0L
        while (true) {
            val key = workspaceValue.value.key
            val account = accountFor(key)
            if (account != null) {
                if (System.currentTimeMillis() - lastSync >= SYNC_INTERVAL_MILLIS) {
                    lastSync = System.currentTimeMillis()
                    synchronizeNow(key)
                } else {
                    advanceCourt(key)
                }
            } else {
                advanceCourt(key)
            }
            val wait = if (hasPendingCourtWork(key)) COURT_POLL_MILLIS else IDLE_MILLIS
            // A workspace switch ends the wait at once.
            withTimeoutOrNull(wait) { workspaceValue.first { it.key != key } }?.let { lastSync = 0L }
        }
    }

    suspend fun flushRevocations() = credentials.flushRevocations()

    /** Synchronizes the signed-in account; a null key means whichever account is active. */
    suspend fun runSync(workspaceKey: String?) {
        val account = accountFor(workspaceKey) ?: return
        account.coordinator.synchronize()
        account.court.advance()
    }

    suspend fun hasPendingCourtWork(workspaceKey: String?): Boolean {
        val repository = accountFor(workspaceKey)?.repository
            ?: guestRepository.takeIf { workspaceKey == "guest" || workspaceKey?.startsWith("local:") == true }
            ?: return false
        return repository.courtRequests().any { it.active }
    }

    suspend fun openWorkspace(session: SessionSecret) {
        val key = viewKey(session)
        val local = key.startsWith("local:")
        val repository = if (local) guestRepository else account(session).repository
        repository.initialize()
        sessionValue.value = SessionUiState(
            phase = if (session.reauthenticationRequired) SessionPhase.REAUTH_REQUIRED else SessionPhase.SIGNED_IN,
            workspaceKey = key,
            serverUrl = session.origin,
            ownerId = session.ownerId,
            email = session.email,
            displayName = session.displayName,
            remembered = session.remember,
            error = credentials.warning.value,
            viewingLocal = local,
        )
        select(WorkspaceUiHandle(key, repository, if (local) null else session.ownerId, loading = false), session)
    }

    private suspend fun openGuest() {
        guestRepository.initialize()
        sessionValue.value = SessionUiState(phase = SessionPhase.GUEST, workspaceKey = "guest", error = credentials.warning.value)
        select(WorkspaceUiHandle("guest", guestRepository, null, loading = false), null)
    }

    private fun select(handle: WorkspaceUiHandle, secret: SessionSecret?) {
        observer?.cancel()
        if (syncValue.value.workspaceKey != handle.key) syncValue.value = SyncUiState(workspaceKey = handle.key)
        workspaceValue.value = handle
        val repository = handle.repository ?: return
        observer = scope.launch { observeWorkspaceSnapshots(repository, handle.key, secret) }
        scope.launch { refreshGuestInformation(handle.key) }
    }

    private fun accountKey(secret: SessionSecret) = "account:${secret.ownerId}@${secret.origin}"

    private fun viewKey(secret: SessionSecret?): String = when {
        secret == null -> "guest"
        viewingLocal -> "local:${secret.ownerId}"
        else -> accountKey(secret)
    }

    private fun account(secret: SessionSecret): Account = accounts.getOrPut(accountKey(secret)) {
        val key = accountKey(secret)
        val repository = LocalRepository.forAccount(context, secret.origin, secret.ownerId, onPendingChanged = { SyncScheduler.enqueue(context, key) })
        Account(
            key,
            repository,
            SyncCoordinator(secret.origin, secret.ownerId, repository, credentials),
            CourtWorkflow(repository) { method, path, body, generation ->
                credentials.request(secret.origin, secret.ownerId, method, path, body, generation)
            },
        )
    }

    /** The account of the active session, when [workspaceKey] is null or names it. */
    private fun accountFor(workspaceKey: String?): Account? {
        val secret = credentials.active.value ?: return null
        val account = accounts[accountKey(secret)] ?: return null
        return account.takeIf { workspaceKey == null || workspaceKey == it.key }
    }

    private suspend fun synchronizeNow(key: String, refreshCaseId: String? = null) {
        val account = accountFor(key) ?: return advanceCourt(key)
        syncValue.update { if (it.workspaceKey == key) it.copy(running = true, error = null) else it }
        try {
            account.coordinator.synchronize(refreshCaseId)
            account.court.advance()
            syncValue.update { if (it.workspaceKey == key) it.copy(running = false) else it }
        } catch (cancelled: CancellationException) {
            syncValue.update { if (it.workspaceKey == key) it.copy(running = false) else it }
            throw cancelled
        } catch (error: Exception) {
            syncValue.update { if (it.workspaceKey == key) it.copy(running = false, error = safeNetworkMessage(error)) else it }
        }
    }

    /** Advances the court requests of [key]'s store: the account's through the cabinet, the phone's through the guest API. */
    private suspend fun advanceCourt(key: String) {
        try {
            val account = accountFor(key)
            if (account != null) {
                account.court.advance()
            } else if (key == "guest" || key.startsWith("local:")) {
                guestWorkflow.advance()
            }
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (error: Exception) {
            syncValue.update { if (it.workspaceKey == key) it.copy(error = safeNetworkMessage(error)) else it }
        }
    }

    private suspend fun MobileRuntime.observeGuestSnapshots(guest: LocalRepository) {
        // collectLatest cancels an unfinished refresh when a newer guest snapshot arrives.
        guest.snapshots.collectLatest {
            refreshGuestInformation(workspaceValue.value.key)
        }
    }

    private suspend fun MobileRuntime.observeWorkspaceSnapshots(
        repository: LocalRepository,
        selectedKey: String,
        secret: SessionSecret?,
    ) {
        // Drop snapshots once the workspace, active session or secret's view key stops matching
        // selectedKey, so a stale collector never caches or renders.
        repository.snapshots.collectLatest { snapshot ->
            if (workspaceValue.value.key != selectedKey ||
                credentials.active.value?.sessionId != secret?.sessionId ||
                viewKey(secret) != selectedKey) return@collectLatest
            snapshots[selectedKey] = snapshot
            try {
                render(selectedKey, repository, snapshot)
            } catch (exception: CancellationException) {
                // Rethrow so collectLatest can cancel this render when a newer snapshot arrives.
                throw exception
            } catch (exception: Exception) {
                // Show the error only while this workspace is still selected.
                if (workspaceValue.value.key == selectedKey) {
                    syncValue.update { it.copy(error = "Не удалось показать состояние обмена. Дела сохранены; выполните синхронизацию ещё раз.") }
                }
            }
        }
    }

    private suspend fun render(key: String, repository: LocalRepository, snapshot: AppSnapshot) {
        val guest = repository === guestRepository
        // The phone's store has no outbox.
        val pending = if (guest) emptyList() else repository.pendingActions()
        val details = if (guest) repository.guestCourtDetails() else repository.remoteEntities("source_case_details")
        val hearings = repository.remoteEntities("hearing")
        val court = mapCourtState(snapshot, details, pending, repository.remoteEntities("case"))
        val proposals = repository.remoteEntities("source_proposal").mapNotNull { entity ->
            val root = runCatching { Json.parseToJsonElement(entity.json).jsonObject }.getOrNull() ?: return@mapNotNull null
            val id = root["id"]?.jsonPrimitive?.contentOrNull ?: return@mapNotNull null
            // Each proposed hearing field, worded as conflicts word them; current holds the accepted values.
            val wire = JSONObject(entity.json)
            val proposed = wire.optJSONObject("proposed")
            val fields = proposed?.keys()?.asSequence()?.map { path ->
                ProposalFieldUi(path, SyncCodec.label(path), SyncCodec.display(path, wire.optJSONObject("current")?.opt(path)), SyncCodec.display(path, proposed.get(path)))
            }?.toList().orEmpty()
            SourceProposalUi(
                id = id,
                version = root["version"]?.jsonPrimitive?.longOrNull ?: return@mapNotNull null,
                caseId = root["case_id"]?.jsonPrimitive?.contentOrNull ?: return@mapNotNull null,
                hearingId = root["hearing_id"]?.jsonPrimitive?.contentOrNull ?: return@mapNotNull null,
                hearingRevision = root["base_revision"]?.jsonPrimitive?.longOrNull ?: return@mapNotNull null,
                fields = fields,
                sourceUrl = root["source_url"]?.jsonPrimitive?.contentOrNull,
                receivedAtText = root["received_at"]?.jsonPrimitive?.contentOrNull?.let { at ->
                    // As the app shows other times; an unparsable value is shown as received.
                    "Получено: " + runCatching { Instant.parse(at).atZone(ZoneId.systemDefault()).format(DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm")) }.getOrDefault(at)
                },
                deferred = root["status"]?.jsonPrimitive?.contentOrNull == "deferred",
                pendingAction = pending.any { it.kind == "source_proposal" && it.entityId == id },
            )
        }
        // Lockable hearing fields as the cabinet holds them; the locked paths are listed in source_locks.
        val automation = hearings.mapNotNull { entity ->
            val root = runCatching { Json.parseToJsonElement(entity.json).jsonObject }.getOrNull() ?: return@mapNotNull null
            if (root["deleted"]?.jsonPrimitive?.booleanOrNull == true) return@mapNotNull null
            val id = root["id"]?.jsonPrimitive?.contentOrNull ?: return@mapNotNull null
            val revision = root["revision"]?.jsonPrimitive?.longOrNull ?: return@mapNotNull null
            val locks = (root["source_locks"] as? JsonArray)?.mapNotNull { it.jsonPrimitive.contentOrNull }.orEmpty()
            val wire = JSONObject(entity.json)
            HearingAutomationUi(
                id,
                revision,
                LOCKABLE.map { (path, label) -> AutomationFieldUi(path, label, SyncCodec.display(path, wire.opt(path)), path in locks) },
            )
        }.associateBy { it.hearingId }
        val matches = mapSourceMatches(snapshot, repository.remoteEntities("source_conflict"), pending, hearings)
        val guestReviews = repository.guestCourtReviews()
        val summary = snapshot.syncSummary
        syncValue.update { current ->
            SyncUiState(
                workspaceKey = key,
                connected = summary.connected,
                bootstrapped = summary.bootstrapped,
                running = current.workspaceKey == key && current.running,
                pendingCount = summary.pendingCount,
                lastSuccessAtMillis = summary.lastSyncedAtMillis,
                error = summary.error,
                records = snapshot.syncEntries.associate { it.entityId to RecordSyncUi(RecordSyncPhase.valueOf(it.state.name)) },
                conflicts = snapshot.syncConflicts.map { conflict ->
                    SyncConflictUi(
                        operationId = conflict.operationId,
                        revision = conflict.revision,
                        entityId = conflict.entityId,
                        kind = conflict.kind,
                        caseId = conflict.caseId,
                        message = conflict.message,
                        fields = conflict.fields.map { ConflictFieldUi(it.path, it.label, it.localValue, it.serverValue) },
                        canKeepLocal = conflict.canKeepLocal,
                    )
                },
                proposals = proposals,
                hearingAutomation = automation,
                courtPreviews = court.previews,
                courtUpdates = court.updates,
                sourceEvents = court.events,
                sourceFacts = court.facts,
                sourceLastSuccessAt = court.lastSuccessAt,
                matches = matches,
                guestReviews = guestReviews,
                caseReviews = court.reviews,
            )
        }
        ReminderCoordinator.get(context).reconcile(key, snapshot)
    }

    /** Lists the phone's cases that can be copied into the signed-in account shown under [workspaceKey]. */
    private suspend fun refreshGuestInformation(workspaceKey: String) {
        val secret = credentials.active.value
        val account = secret?.let { accounts[accountKey(it)] }
        if (account == null || workspaceKey == "guest") {
            guestImportValue.value = GuestImportUi(workspaceKey = workspaceKey)
            return
        }
        guestImportValue.update { GuestImportUi(workspaceKey = workspaceKey, loading = true, busy = it.workspaceKey == workspaceKey && it.busy) }
        try {
            val guestSnapshot = guestRepository.snapshots.first()
            val preview = account.repository.previewGuestCases(guestSnapshot, guestRepository.guestSourceTransfer(guestSnapshot))
            val cases = preview.cases.map {
                GuestCaseUi(it.id, it.title, it.number, it.hearingCount, it.eventCount, it.alreadyImported, it.enforcementCount, it.paymentCount, it.problem, it.linkCount)
            }
            guestImportValue.update {
                GuestImportUi(
                    workspaceKey = workspaceKey,
                    sourceFingerprint = preview.sourceFingerprint,
                    cases = cases,
                    ready = true,
                    busy = it.workspaceKey == workspaceKey && it.busy,
                    prompt = workspaceKey == account.key && workspaceKey !in dismissedPrompts && cases.any { case -> !case.alreadyAdded },
                )
            }
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (error: Exception) {
            guestImportValue.value = GuestImportUi(workspaceKey = workspaceKey, error = userMessage(error))
        }
    }

    private fun userMessage(error: Exception): String =
        if (error is ValidationException || error is StaleRevisionException) error.message ?: safeNetworkMessage(error) else safeNetworkMessage(error)

    /**
     * Runs [block] on the selected workspace's store when it is still [expectedKey]; a failure is
     * shown as the sync error of that workspace.
     */
    private fun onWorkspace(expectedKey: String = workspaceValue.value.key, block: suspend (String, LocalRepository) -> Unit) {
        val handle = workspaceValue.value
        val repository = handle.repository
        if (handle.key != expectedKey || repository == null) return
        scope.launch {
            try {
                block(handle.key, repository)
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (error: Exception) {
                syncValue.update { if (it.workspaceKey == handle.key) it.copy(error = userMessage(error)) else it }
            }
        }
    }

    override fun localWriteSaved(workspaceKey: String) {
        if (accountFor(workspaceKey) != null) SyncScheduler.enqueue(context, workspaceKey)
        refreshReminders(workspaceKey)
    }

    override fun login(serverUrl: String, email: String, password: String, remember: Boolean) {
        sessionValue.update { it.copy(busy = true, error = null) }
        scope.launch {
            try {
                initialize()
                switching.withLock {
                    val secret = credentials.login(serverUrl, email, password, remember, Build.MODEL.orEmpty().ifBlank { "Android" })
                    viewingLocal = false
                    openSessionWorkspace(secret)
                    SyncScheduler.configurePeriodic(context, remember)
                    SyncScheduler.enqueue(context, viewKey(secret))
                }
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (error: Exception) {
                sessionValue.update { it.copy(busy = false, error = safeNetworkMessage(error)) }
            }
        }
    }

    override fun synchronize() {
        val key = workspaceValue.value.key
        scope.launch { synchronizeNow(key) }
    }

    override fun refreshReminders(expectedWorkspaceKey: String) {
        val snapshot = snapshots[expectedWorkspaceKey] ?: return
        ReminderCoordinator.get(context).reconcile(expectedWorkspaceKey, snapshot)
    }

    override fun resolveSourceMatch(id: String, revision: Long, caseId: String, action: String, hearingId: String?, hearingRevision: Long?) =
        onWorkspace { key, repository ->
            repository.resolveSourceMatch(action, id, revision, caseId, hearingId, hearingRevision)
            synchronizeNow(key)
        }

    override fun setHearingLock(hearingId: String, revision: Long, path: String, locked: Boolean) =
        onWorkspace { key, repository ->
            repository.setHearingLock(path, hearingId, revision, locked)
            synchronizeNow(key)
        }

    override fun resolveConflict(operationId: String, revision: Long, keepLocal: Boolean) =
        onWorkspace { key, repository ->
            resolveConflict(repository, operationId, keepLocal, revision)
            synchronizeNow(key)
        }

    override fun decideProposal(id: String, version: Long, hearingRevision: Long, action: ProposalChoice) =
        onWorkspace { key, repository ->
            repository.decideProposal(id, version, hearingRevision, action)
            synchronizeNow(key)
        }

    override fun previewCourt(caseId: String, sourceUrl: String, draftJson: String?) =
        onWorkspace { key, repository ->
            previewCourt(repository, caseId, sourceUrl, draftJson)
            advanceCourt(key)
        }

    override fun saveCourtDraft(caseId: String, requestId: String, draftJson: String) {
        val selected = workspaceValue.value
        // Only the newest draft of a case is written; an older one still waiting is dropped.
        val ticket = drafts.capture("${selected.key}|$caseId")
        scope.launch {
            try {
                drafts.commit(ticket) { saveCourtDraft(selected, caseId, requestId, draftJson) }
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (error: Exception) {
                syncValue.update { if (it.workspaceKey == selected.key) it.copy(error = userMessage(error)) else it }
            }
        }
    }

    override fun decideGuestCourtReview(id: String, version: Long, action: String, targetId: String?, targetRevision: Long?) =
        onWorkspace { _, repository ->
            repository.decideGuestCourtReview(id, version, action, targetId, targetRevision)
        }

    override fun refreshCaseSourceReview(caseId: String) {
        val key = workspaceValue.value.key
        scope.launch { synchronizeNow(key, refreshCaseId = caseId) }
    }

    override fun decideCaseSourceReview(id: String, caseId: String, baseRevision: Long, action: String) =
        onWorkspace { key, repository ->
            repository.decideCaseSourceReview(action, id, caseId, baseRevision)
            synchronizeNow(key)
        }

    override fun refreshCourt(caseId: String) =
        onWorkspace { key, repository ->
            refreshCourt(repository, caseId)
            advanceCourt(key)
        }

    override fun loadCourtDetails(caseId: String) = refreshCaseSourceReview(caseId)

    override fun useGuest() {
        scope.launch {
            initialize()
            switching.withLock {
                val active = credentials.active.value
                // While signed in, working on the phone means the phone's cases under this session.
                viewingLocal = active != null
                if (active != null) openSessionWorkspace(active) else openGuest()
            }
        }
    }

    override fun refreshGuestCases(expectedWorkspaceKey: String) {
        scope.launch { refreshGuestInformation(expectedWorkspaceKey) }
    }

    override fun copyGuestCases(caseIds: Set<String>, sourceFingerprint: String, expectedWorkspaceKey: String) {
        val account = credentials.active.value?.let { accounts[accountKey(it)] } ?: return
        if (workspaceValue.value.key != expectedWorkspaceKey) return
        guestImportValue.update { it.copy(busy = true, error = null) }
        scope.launch {
            try {
                val guestSnapshot = guestRepository.snapshots.first()
                account.repository.copyGuestCases(
                    guestSnapshot,
                    caseIds,
                    sourceFingerprint,
                    guestRepository.guestSourceTransfer(guestSnapshot),
                    guard = { workspaceValue.value.key == expectedWorkspaceKey },
                )
                dismissedPrompts += expectedWorkspaceKey
                guestImportValue.update { it.copy(busy = false) }
                refreshGuestInformation(expectedWorkspaceKey)
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (error: Exception) {
                guestImportValue.update { it.copy(busy = false, error = userMessage(error)) }
            }
        }
    }

    override fun selectDataSource(local: Boolean, expectedWorkspaceKey: String) {
        if (workspaceValue.value.key != expectedWorkspaceKey) return
        scope.launch {
            switching.withLock {
                val active = credentials.active.value ?: return@withLock
                viewingLocal = local
                openSessionWorkspace(active)
            }
        }
    }

    override fun dismissGuestPrompt(expectedWorkspaceKey: String) {
        dismissedPrompts += expectedWorkspaceKey
        guestImportValue.update { if (it.workspaceKey == expectedWorkspaceKey) it.copy(prompt = false) else it }
    }

    override fun logout() {
        scope.launch {
            initialize()
            switching.withLock {
                credentials.logout()
                SyncScheduler.cancelSynchronization(context)
                if (credentials.needsRevocation()) SyncScheduler.enqueueRevocation(context)
                viewingLocal = false
                openGuest()
            }
        }
    }

    /**
     * Passes the draft JSON through unparsed; all handling is left to the repository.
     */
    private suspend fun previewCourt(
        repository: LocalRepository,
        caseId: String,
        sourceUrl: String,
        draftJson: String?,
    ) = repository.queueCourtPreview(caseId, sourceUrl, draftJson)

    private suspend fun refreshCourt(repository: LocalRepository, caseId: String) {
        // A deleted case counts as not found.
        val current = repository.snapshots.first()
            .cases.firstOrNull { it.id == caseId && !it.deleted }
            ?: throw ValidationException("Дело не найдено")
        // With no source link, derive one from the case number and save it before queueing the
        // refresh.
        if (current.sourceUrl.isNullOrBlank()) {
            val sourceUrl = kadNumberUrl(current.number)
                ?: throw ValidationException("Добавьте ссылку на карточку суда или номер арбитражного дела")
            repository.saveCase(current.copy(sourceUrl = sourceUrl))
        }
        repository.queueCourtRefresh(caseId)
    }

    /**
     * keepLocal picks which side survives; revision is forwarded unchanged.
     */
    private suspend fun resolveConflict(
        repository: LocalRepository,
        operationId: String,
        keepLocal: Boolean,
        revision: Long,
    ) = repository.resolveSyncConflict(operationId, keepLocal, revision)

    companion object {
        private const val SYNC_INTERVAL_MILLIS = 5 * 60_000L
        private const val COURT_POLL_MILLIS = 3_000L
        private const val IDLE_MILLIS = 30_000L
        private val LOCKABLE = listOf(
            "schedule" to "Дата и время",
            "status" to "Статус",
            "place" to "Место",
            "result_text" to "Результат",
        )

        @Volatile
        private var instance: MobileRuntime? = null

        /** One runtime per application; it lives as long as the process. */
        fun get(context: Context): MobileRuntime {
            val application = context.applicationContext
            return instance?.takeIf { it.context === application } ?: synchronized(this) {
                instance?.takeIf { it.context === application }
                    ?: MobileRuntime(application).also { instance = it }
            }
        }
    }
}
