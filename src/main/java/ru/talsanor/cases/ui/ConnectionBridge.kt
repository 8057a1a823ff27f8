/*
 * Defines the contract between screens and the connection layer: the session, sync, workspace and
 * guest-import StateFlows publish state, and the functions accept user commands. Many commands
 * have default bodies that do nothing, so an implementation overrides only what it supports.
 */
package ru.talsanor.cases.ui

import kotlinx.coroutines.flow.StateFlow

interface ConnectionBridge {
    val session: StateFlow<SessionUiState>
    val sync: StateFlow<SyncUiState>
    val workspace: StateFlow<WorkspaceUiHandle>
    /**
     * Defaults to a shared flow whose mutable source is never stored, so it keeps its initial
     * empty value and bridges without guest imports need not override this.
     */
    val guestImports: StateFlow<GuestImportUi> get() = emptyGuestImports
    fun localWriteSaved(workspaceKey: String)
    fun login(serverUrl: String, email: String, password: String, remember: Boolean)
    fun synchronize()
    fun refreshReminders(expectedWorkspaceKey: String) = Unit
    fun resolveSourceMatch(id: String, revision: Long, caseId: String, action: String, hearingId: String? = null, hearingRevision: Long? = null) = Unit
    fun setHearingLock(hearingId: String, revision: Long, path: String, locked: Boolean)
    fun resolveConflict(operationId: String, revision: Long, keepLocal: Boolean)
    fun decideProposal(id: String, version: Long, hearingRevision: Long, action: ProposalChoice)
    fun previewCourt(caseId: String, sourceUrl: String, draftJson: String? = null) = Unit
    fun saveCourtDraft(caseId: String, requestId: String, draftJson: String) = Unit
    fun decideGuestCourtReview(id: String, version: Long, action: String, targetId: String? = null, targetRevision: Long? = null) = Unit
    /**
     * Unlike the other defaulted commands, this one falls back to a full synchronize instead of
     * doing nothing.
     */
    fun refreshCaseSourceReview(caseId: String) = synchronize()
    fun decideCaseSourceReview(
        id: String,
        caseId: String,
        baseRevision: Long,
        action: String
    ) = Unit
    fun refreshCourt(caseId: String) = Unit
    fun loadCourtDetails(caseId: String) = Unit
    /**
     * Has no default body, so every bridge must implement it, like login and logout.
     */
    fun useGuest()
    fun refreshGuestCases(expectedWorkspaceKey: String) = Unit
    fun copyGuestCases(caseIds: Set<String>, sourceFingerprint: String, expectedWorkspaceKey: String) = Unit
    fun selectDataSource(local: Boolean, expectedWorkspaceKey: String) = Unit
    fun dismissGuestPrompt(expectedWorkspaceKey: String) = Unit
    fun logout()
}
