package ru.talsanor.cases.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.MutableState
import androidx.compose.ui.platform.UriHandler
import ru.talsanor.cases.domain.CaseRecord

// Opens the link in the external browser and reports an error if that fails.
private fun openExternalLink(
    scope: ColumnScope,
    uriHandler: UriHandler,
    vm: TalsanorViewModel,
    state: ScreenState,
    url: String,
) {
    // runCatching turns any exception from openUri, such as no app to handle the link, into an
    // error shown for this workspace instead of a crash.
    runCatching { uriHandler.openUri(url) }
        .onFailure { vm.showError("Не удалось открыть ссылку во внешнем браузере.", state.workspaceKey) }
}

// Stores the URL as the source and asks the view model for a court preview of the current draft.
private fun loadCourtPreview(
    loadUrl: String,
    vm: TalsanorViewModel,
    record: CaseRecord,
    state: ScreenState,
    source: MutableState<String>,
    title: MutableState<String>,
    number: MutableState<String>,
    court: MutableState<String>,
    instance: MutableState<String>,
    aliases: MutableState<String>,
    roles: MutableState<Map<String, String>>,
    notes: MutableState<String>,
    status: MutableState<String>,
    proceeding: MutableState<String>,
    custom: MutableState<String>,
    appliedPreview: MutableState<String>,
    importCalendar: MutableState<Boolean>,
    proceedingTouched: MutableState<Boolean>,
) {
    // Set before courtDraft reads source, so the preview draft carries the URL being loaded rather
    // than the previous one.
    source.value = loadUrl
    vm.previewCourt(
        record.id,
        loadUrl,
        courtDraft(
            title, number, court, instance, aliases, roles, notes, source,
            status, proceeding, custom, appliedPreview, importCalendar, proceedingTouched,
        ),
        state.workspaceKey,
    )
}

// Replaces the entry for the given role in the roles map.
private fun MutableState<Map<String, String>>.updateRole(role: String, text: String) {
    // Compose sees the edit only because value is reassigned.
    value = value.changed(role, text)
}
