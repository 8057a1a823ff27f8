/*
 * Saves a court draft through the repository of the selected workspace.
 */
package ru.talsanor.cases.runtime

import ru.talsanor.cases.ui.WorkspaceUiHandle

suspend fun saveCourtDraft(
    selected: WorkspaceUiHandle,
    caseId: String,
    requestId: String,
    draftJson: String,
) {
    // If no repository is attached, the call quietly does nothing.
    val repository = selected.repository ?: return
    repository.saveCourtDraft(caseId, requestId, draftJson)
}
