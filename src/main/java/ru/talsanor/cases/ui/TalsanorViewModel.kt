/*
 * Holds the screen state for the cases UI and passes user actions either to a local repository or
 * to an attached ConnectionBridge. At start it reads snapshots from a repository it creates
 * itself. Once connect is called, it closes that repository after pending work finishes, then
 * follows the bridge's workspace, session, sync and guest-import flows and rebuilds ScreenState
 * for each workspace handle. Navigation (route, tab, focus date and a trail of visited cases)
 * lives in SavedStateHandle, and everything else lives in one MutableStateFlow. Public actions
 * take an expected workspace key and do nothing when it no longer matches the workspace on screen.
 */
package ru.talsanor.cases.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.viewModelScope
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import ru.talsanor.cases.data.LocalRepository
import ru.talsanor.cases.domain.AppSnapshot
import ru.talsanor.cases.domain.StaleRevisionException
import ru.talsanor.cases.domain.ValidationException
import ru.talsanor.cases.reminders.ReminderCoordinator

class TalsanorViewModel(
    application: Application,
    private val saved: SavedStateHandle,
) : AndroidViewModel(application) {
    /**
     * Each job is kept so its collector can be cancelled when the bridge or workspace changes;
     * repositoryJob reads the fallback repository until connect cancels it.
     */
    private var repositoryJob: Job? = null
    private var sessionJob: Job? = null
    private var syncJob: Job? = null
    private var guestJob: Job? = null
    private var workspaceJob: Job? = null
    /**
     * Last launched save; connect waits for it before closing the fallback repository.
     */
    private var saveJob: Job? = null
    /**
     * Null until connect; while null, the bridge calls below are skipped through ?., and only
     * refreshReminders has a fallback.
     */
    private var connection: ConnectionBridge? = null
    /**
     * Created eagerly so the screen has data before any bridge attaches; connect sets it to null,
     * so from then on onCleared has nothing to close.
     */
    private var fallbackRepository: LocalRepository? = LocalRepository(application)
    /**
     * The repository that saveThen writes to; each workspace handle replaces it with its own
     * repository, which may be null while the handle is still opening.
     */
    private var repository: LocalRepository? = fallbackRepository

    // Bumped on every workspace switch so late results from an older workspace are dropped.
    private var workspaceEpoch = 0L
    /**
     * Single source for everything except navigation; collectors and saves write here only while
     * their epoch or workspace key is still current.
     */
    private val mutable = MutableStateFlow(ScreenState())
    val state: StateFlow<ScreenState> = mutable.asStateFlow()
    /**
     * Backed by SavedStateHandle, so values written through saved[...] appear in these flows;
     * routes seen here are "home", "login" and "case/<id>".
     */
    val route = saved.getStateFlow("route", "home")
    val tab = saved.getStateFlow("tab", 0)
    val focusDate = saved.getStateFlow<String?>("focusDate", null)
    /**
     * Earlier case routes, each stored as "case/<id>", most recent last.
     */
    val caseTrail = saved.getStateFlow("caseTrail", arrayListOf<String>())

    init { openDatabase() }

    /**
     * Reads the fallback repository; the epoch captured at launch stops this collector from
     * writing once connect has bumped workspaceEpoch, even if a snapshot arrives before the cancel
     * takes effect.
     */
    private fun openDatabase() {
        val local = requireNotNull(repository)
        val epoch = workspaceEpoch
        repositoryJob = viewModelScope.launch {
            try {
                local.initialize()
                local.snapshots.collect { snapshot ->
                    if (epoch == workspaceEpoch) mutable.update { it.copy(snapshot = snapshot, loading = false) }
                }
            } catch (cancelled: CancellationException) {
                // Rethrown so that a cancel from connect ends the coroutine instead of being shown
                // as a load error.
                throw cancelled
            } catch (e: Exception) {
                if (epoch == workspaceEpoch) {
                    mutable.update {
                        it.copy(loading = false, error = "Не удалось открыть данные на телефоне. Они не удалены. Закройте и откройте приложение ещё раз.")
                    }
                }
            }
        }
    }

    fun connect(bridge: ConnectionBridge) {
        // Same bridge instance: returns early, so a repeated call does not wipe navigation or
        // restart the collectors.
        if (connection === bridge) return
        connection = bridge
        // Makes any snapshot still delivered by the fallback collector stale at once.
        workspaceEpoch += 1
        // The old collector is cancelled first, and the fallback repository is closed only after
        // that job and a save still running on it have finished. This keeps the store from being
        // closed while the collector is still reading it or a save is still writing.
        val oldJob = repositoryJob
        val oldSave = saveJob
        oldJob?.cancel()
        repositoryJob = null
        fallbackRepository?.let { oldRepository ->
            viewModelScope.launch {
                oldJob?.join()
                oldSave?.join()
                oldRepository.close()
            }
        }
        // From here until the first workspace handle arrives, repository is null, so saveThen
        // reports that the data is still opening.
        fallbackRepository = null
        repository = null
        workspaceJob?.cancel()
        sessionJob?.cancel()
        syncJob?.cancel()
        guestJob?.cancel()
        // State is replaced as a whole, dropping the fallback snapshot while the session is being
        // restored.
        mutable.value = ScreenState(
            bridgeAttached = true,
            session = SessionUiState(phase = SessionPhase.RESTORING),
        )
        saved["route"] = "home"
        saved["tab"] = 0
        saved["focusDate"] = null
        saved["caseTrail"] = arrayListOf<String>()
        // The session, sync and guest-import collectors copy only values tagged with the workspace
        // key now on screen; values for another key are picked up when the workspace handler below
        // switches to that key.
        sessionJob = viewModelScope.launch {
            bridge.session.collect { value ->
                if (value.workspaceKey == mutable.value.workspaceKey) {
                    mutable.update { current -> current.copy(session = value) }
                    // A finished, non-busy sign-in leaves the login screen; any other route is
                    // left unchanged.
                    if (value.phase == SessionPhase.SIGNED_IN && !value.busy && route.value == "login") navigate("home")
                }
            }
        }
        syncJob = viewModelScope.launch {
            bridge.sync.collect { value ->
                if (value.workspaceKey == mutable.value.workspaceKey) {
                    mutable.update { current -> current.copy(sync = value) }
                }
            }
        }
        guestJob = viewModelScope.launch {
            bridge.guestImports.collect { value ->
                if (value.workspaceKey == mutable.value.workspaceKey) {
                    mutable.update { current -> current.copy(guestImport = value) }
                }
            }
        }
        workspaceJob = viewModelScope.launch {
            // collectLatest cancels the previous handle's snapshot collection when a new handle
            // arrives, so only one workspace repository is read at a time.
            bridge.workspace.collectLatest { handle ->
                workspaceEpoch += 1
                val epoch = workspaceEpoch
                repository = handle.repository
                // Navigation is reset only when the handle is for a different workspace; a new
                // handle for the same key keeps the user's place.
                if (mutable.value.workspaceKey != handle.key) {
                    saved["route"] = "home"
                    saved["tab"] = 0
                    saved["focusDate"] = null
                    saved["caseTrail"] = arrayListOf<String>()
                }
                // Bridge values already tagged with this key are kept; otherwise defaults are
                // used, e.g. a session not yet reported for the key shows as RESTORING.
                mutable.value = ScreenState(
                    workspaceKey = handle.key,
                    loading = true,
                    bridgeAttached = true,
                    error = handle.error,
                    session = bridge.session.value.takeIf { it.workspaceKey == handle.key }
                        ?: SessionUiState(phase = SessionPhase.RESTORING, workspaceKey = handle.key),
                    sync = bridge.sync.value.takeIf { it.workspaceKey == handle.key }
                        ?: SyncUiState(workspaceKey = handle.key),
                    guestImport = bridge.guestImports.value.takeIf { it.workspaceKey == handle.key }
                        ?: GuestImportUi(workspaceKey = handle.key),
                )
                // Without a repository no snapshot is read; loading mirrors the handle until a
                // later handle brings a repository.
                val selected = handle.repository ?: run {
                    mutable.update { it.copy(loading = handle.loading) }
                    return@collectLatest
                }
                try {
                    selected.initialize()
                    selected.snapshots.collect { snapshot ->
                        if (handle.ownerId != null && snapshot.ownerId != handle.ownerId) error("Workspace identity mismatch")
                        if (epoch == workspaceEpoch) {
                            mutable.update { it.copy(snapshot = snapshot, loading = false) }
                        }
                    }
                } catch (cancelled: CancellationException) {
                    throw cancelled
                } catch (e: Exception) {
                    if (epoch == workspaceEpoch) {
                        mutable.update {
                            it.copy(snapshot = AppSnapshot(), loading = false, error = "Не удалось открыть локальные данные этого аккаунта. Они не удалены.")
                        }
                    }
                }
            }
        }
    }

    fun navigate(value: String) {
        // Every navigation clears the visible error, including a no-op navigation to the current
        // route.
        mutable.update { it.copy(error = null) }
        if (value == "home") saved["caseTrail"] = arrayListOf<String>()
        saved["route"] = value
    }

    /**
     * Opens a case only if the loaded snapshot has an owner and the case belongs to that owner and
     * is not deleted; the current case route is pushed first so backFromCase can return to it.
     */
    fun openRelatedCase(caseId: String, expectedWorkspaceKey: String = mutable.value.workspaceKey) {
        if (!acceptsWorkspace(expectedWorkspaceKey)) return
        val snapshot = mutable.value.snapshot
        if (snapshot.ownerId.isBlank() || snapshot.cases.none { it.id == caseId && it.ownerId == snapshot.ownerId && !it.deleted }) return
        val current = route.value
        if (current == "case/$caseId") return
        if (current.startsWith("case/")) {
            // takeLast(32) caps the trail: with 32 entries already stored, pushing one more drops
            // the oldest.
            saved["caseTrail"] = ArrayList((caseTrail.value + "case/${current.split('/').getOrNull(1)}").takeLast(32))
        }
        navigate("case/$caseId")
    }

    fun backFromCase(expectedWorkspaceKey: String = mutable.value.workspaceKey) {
        if (!acceptsWorkspace(expectedWorkspaceKey)) return
        val snapshot = mutable.value.snapshot
        val trail = caseTrail.value.toMutableList()
        // Pops entries from the end until one still points to an existing case.
        while (trail.isNotEmpty()) {
            val previous = trail.removeAt(trail.lastIndex)
            val previousCase = previous.removePrefix("case/")
            // Entries that are not case routes, or whose case is gone or deleted, are skipped, so
            // back lands on the nearest case that still exists.
            if (!previous.startsWith("case/") || snapshot.cases.none { it.id == previousCase && it.ownerId == snapshot.ownerId && !it.deleted }) continue
            // Stores the trail without the popped entry; navigate clears the trail only for home,
            // so this value is kept.
            saved["caseTrail"] = ArrayList(trail)
            navigate(previous)
            return
        }
        // Nothing usable is left; navigating home also empties the trail.
        navigate("home")
    }

    fun chooseTab(value: Int) {
        // Clamped to 0..5, e.g. 7 becomes 5 and -1 becomes 0.
        saved["tab"] = value.coerceIn(0, 5)
        navigate("home")
    }

    fun clearError() = mutable.update { it.copy(error = null) }

    fun showError(message: String, expectedWorkspaceKey: String = mutable.value.workspaceKey) {
        if (acceptsWorkspace(expectedWorkspaceKey)) mutable.update { it.copy(error = message) }
    }

    /**
     * Default arguments read the key at call time, so callers passing nothing always match; a
     * caller holding a key captured earlier is rejected after a workspace switch.
     */
    fun acceptsWorkspace(expectedWorkspaceKey: String) = expectedWorkspaceKey == mutable.value.workspaceKey

    fun openCalendar(date: String?) {
        // Written before the tab switch, so focusDate is already set when tab 0 is shown;
        // consumeFocusDate resets it.
        saved["focusDate"] = date
        chooseTab(0)
    }

    fun consumeFocusDate() {
        saved["focusDate"] = null
    }

    fun login(serverUrl: String, email: String, password: String, remember: Boolean, expectedWorkspaceKey: String = mutable.value.workspaceKey) {
        if (acceptsWorkspace(expectedWorkspaceKey)) connection?.login(serverUrl, email, password, remember)
    }

    fun logout(expectedWorkspaceKey: String = mutable.value.workspaceKey) {
        if (acceptsWorkspace(expectedWorkspaceKey)) {
            // The route goes home before the bridge is asked to log out or switch to guest.
            navigate("home")
            connection?.logout()
        }
    }

    fun useGuest(expectedWorkspaceKey: String = mutable.value.workspaceKey) {
        if (acceptsWorkspace(expectedWorkspaceKey)) {
            navigate("home")
            connection?.useGuest()
        }
    }

    fun synchronize(expectedWorkspaceKey: String = mutable.value.workspaceKey) {
        if (acceptsWorkspace(expectedWorkspaceKey)) connection?.synchronize()
    }

    fun refreshReminders(expectedWorkspaceKey: String = mutable.value.workspaceKey) {
        if (!acceptsWorkspace(expectedWorkspaceKey)) return
        // The elvis branch runs whenever the left side yields null, which includes having no
        // connection; reminders are then reconciled from the snapshot on screen.
        connection?.refreshReminders(expectedWorkspaceKey)
            ?: ReminderCoordinator.get(getApplication()).reconcile(expectedWorkspaceKey, mutable.value.snapshot)
    }

    fun resolveConflict(conflict: SyncConflictUi, keepLocal: Boolean, expectedWorkspaceKey: String = mutable.value.workspaceKey) {
        // The revision, version and base revision values passed here and below are the ones the UI
        // item carried, together with the user's choice.
        if (acceptsWorkspace(expectedWorkspaceKey)) connection?.resolveConflict(conflict.operationId, conflict.revision, keepLocal)
    }

    fun decideProposal(
        proposal: SourceProposalUi,
        action: ProposalChoice,
        expectedWorkspaceKey: String = mutable.value.workspaceKey,
    ) {
        if (acceptsWorkspace(expectedWorkspaceKey)) {
            connection?.decideProposal(proposal.id, proposal.version, proposal.hearingRevision, action)
        }
    }

    fun setHearingLock(
        automation: HearingAutomationUi,
        field: AutomationFieldUi,
        locked: Boolean,
        expectedWorkspaceKey: String = mutable.value.workspaceKey,
    ) {
        if (acceptsWorkspace(expectedWorkspaceKey)) {
            connection?.setHearingLock(automation.hearingId, automation.hearingRevision, field.path, locked)
        }
    }

    fun previewCourt(
        caseId: String,
        sourceUrl: String,
        draftJson: String? = null,
        expectedWorkspaceKey: String = mutable.value.workspaceKey,
    ) {
        if (acceptsWorkspace(expectedWorkspaceKey)) connection?.previewCourt(caseId, sourceUrl, draftJson)
    }

    fun saveCourtDraft(
        caseId: String,
        requestId: String,
        draftJson: String,
        expectedWorkspaceKey: String = mutable.value.workspaceKey,
    ) {
        if (acceptsWorkspace(expectedWorkspaceKey)) connection?.saveCourtDraft(caseId, requestId, draftJson)
    }

    fun refreshCourt(caseId: String, expectedWorkspaceKey: String = mutable.value.workspaceKey) {
        if (acceptsWorkspace(expectedWorkspaceKey)) connection?.refreshCourt(caseId)
    }

    fun loadCourtDetails(caseId: String, expectedWorkspaceKey: String = mutable.value.workspaceKey) {
        if (acceptsWorkspace(expectedWorkspaceKey)) connection?.loadCourtDetails(caseId)
    }

    fun refreshGuestCases(expectedWorkspaceKey: String = mutable.value.workspaceKey) {
        if (acceptsWorkspace(expectedWorkspaceKey)) connection?.refreshGuestCases(expectedWorkspaceKey)
    }

    fun copyGuestCases(caseIds: Set<String>, sourceFingerprint: String, expectedWorkspaceKey: String = mutable.value.workspaceKey) {
        if (acceptsWorkspace(expectedWorkspaceKey)) {
            connection?.copyGuestCases(caseIds, sourceFingerprint, expectedWorkspaceKey)
        }
    }

    fun selectDataSource(local: Boolean, expectedWorkspaceKey: String = mutable.value.workspaceKey) {
        if (acceptsWorkspace(expectedWorkspaceKey)) {
            connection?.selectDataSource(local, expectedWorkspaceKey)
            // Unlike logout and useGuest, navigation happens after the bridge call.
            navigate("home")
        }
    }

    fun dismissGuestPrompt(expectedWorkspaceKey: String = mutable.value.workspaceKey) {
        if (acceptsWorkspace(expectedWorkspaceKey)) connection?.dismissGuestPrompt(expectedWorkspaceKey)
    }

    fun resolveSourceMatch(
        item: SourceMatchUi,
        action: String,
        candidate: SourceMatchCandidateUi? = null,
        expectedWorkspaceKey: String = mutable.value.workspaceKey,
    ) {
        if (!acceptsWorkspace(expectedWorkspaceKey)) return
        // Without a candidate, hearingId and hearingRevision are sent as null.
        connection?.resolveSourceMatch(
            id = item.id,
            revision = item.revision,
            caseId = item.caseId,
            action = action,
            hearingId = candidate?.id,
            hearingRevision = candidate?.revision,
        )
    }

    fun decideGuestCourtReview(
        id: String,
        version: Long,
        action: String,
        targetId: String? = null,
        targetRevision: Long? = null,
        expectedWorkspaceKey: String = mutable.value.workspaceKey,
    ) {
        if (acceptsWorkspace(expectedWorkspaceKey)) {
            connection?.decideGuestCourtReview(id, version, action, targetId, targetRevision)
        }
    }

    fun decideCaseSourceReview(
        item: SourceCaseReviewUi,
        action: String,
        expectedWorkspaceKey: String = mutable.value.workspaceKey,
    ) {
        if (!acceptsWorkspace(expectedWorkspaceKey)) return
        connection?.decideCaseSourceReview(item.id, item.caseId, item.baseRevision, action)
    }

    fun refreshCaseSourceReview(caseId: String, expectedWorkspaceKey: String = mutable.value.workspaceKey) {
        if (acceptsWorkspace(expectedWorkspaceKey)) connection?.refreshCaseSourceReview(caseId)
    }

    fun saveThen(destination: String, expectedWorkspaceKey: String = mutable.value.workspaceKey, action: suspend (LocalRepository) -> Unit) {
        // The saving flag allows one save at a time; a second call while it is set returns
        // silently.
        if (!acceptsWorkspace(expectedWorkspaceKey) || mutable.value.saving) return
        val selected = repository
        if (selected == null) {
            showError("Локальные данные ещё открываются. Дождитесь загрузки.")
            return
        }
        val epoch = workspaceEpoch
        // The key captured here is the one passed to localWriteSaved, even if the workspace
        // changes during the write.
        val workspaceKey = mutable.value.workspaceKey
        mutable.update { it.copy(saving = true, error = null) }
        saveJob = viewModelScope.launch {
            try {
                action(selected)
                // Called only after action returns without throwing.
                connection?.localWriteSaved(workspaceKey)
                // Checked after the write and again after first() suspends, since a workspace
                // switch can happen during either wait and a late result would overwrite the new
                // workspace's state.
                if (epoch != workspaceEpoch) return@launch
                // first() takes the repository's current snapshot, so the saved data is on screen
                // before navigating.
                val latest = selected.snapshots.first()
                if (epoch != workspaceEpoch) return@launch
                mutable.update { it.copy(snapshot = latest, saving = false, error = null) }
                // Navigation happens only on success; on failure the user stays on the current
                // screen.
                navigate(destination)
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (error: Exception) {
                if (epoch != workspaceEpoch) return@launch
                mutable.update {
                    it.copy(
                        saving = false,
                        error = if (error is ValidationException || error is StaleRevisionException) {
                            error.message ?: "Проверьте заполненные поля."
                        } else {
                            "Не удалось сохранить данные. Черновик остался на экране; попробуйте ещё раз."
                        },
                    )
                }
            }
        }
    }

    override fun onCleared() {
        // Only the fallback repository is closed here; after connect it is null, and workspace
        // repositories come from the bridge's handles.
        fallbackRepository?.close()
        super.onCleared()
    }
}
