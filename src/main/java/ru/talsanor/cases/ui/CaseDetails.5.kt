package ru.talsanor.cases.ui

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.UriHandler
import androidx.compose.ui.platform.testTag

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.CoroutineScope

import ru.talsanor.cases.domain.AppSnapshot
import ru.talsanor.cases.domain.CaseEventRecord
import ru.talsanor.cases.domain.CaseRecord
import ru.talsanor.cases.domain.newId

private fun LazyListScope.recordSyncLabelItem(state: ScreenState, record: CaseRecord) {
    item { RecordSyncLabel(state, record.id) }
}

private fun LazyListScope.nextHearingItem(
    nextHearing: NextHearingSummary?,
    vm: TalsanorViewModel,
    record: CaseRecord,
    showHearings: MutableState<Boolean>,
    scrollScope: CoroutineScope,
    listState: LazyListState
) {
    // Without a next hearing, the card is left out of the list entirely.
    nextHearing?.let {
        item {
            NextHearingCard(
                it,
                { h -> vm.navigate("hearing-edit/${record.id}/${h.id}") },
                { id -> vm.openCalendar(id) },
                hearingsToggle(scrollScope, showHearings, listState)
            )
        }
    }
}

private fun LazyListScope.pendingReviewItem(
    pendingChanges: Int,
    showChanges: MutableState<Boolean>,
    scrollScope: CoroutineScope,
    listState: LazyListState
) {
    // Zero or a negative count shows no notice at all.
    if (pendingChanges > 0) {
        item {
            CasePendingReviewNotice(
                pendingChanges,
                changesToggle(scrollScope, showChanges, listState)
            )
        }
    }
}

private fun LazyListScope.importantEventsItem(
    events: List<CaseEventRecord>,
    record: CaseRecord,
    snapshot: AppSnapshot,
    vm: TalsanorViewModel,
    nowDelegate: MutableState<Instant>
) {
    item {
        ImportantEventCard(
            events,
            record.id,
            snapshot.ownerId,
            currentInstant(nowDelegate),
            { vm.navigate("event-edit/${record.id}/${it.id}") })
    }
}

/**
 * A freshly generated id sends the shared edit route into creating a new hearing rather than
 * editing one.
 */
private fun navigateNewHearing(vm: TalsanorViewModel, record: CaseRecord) {
    vm.navigate("hearing-edit/${record.id}/${newId()}")
}

private fun navigateNewEvent(vm: TalsanorViewModel, record: CaseRecord) {
    vm.navigate("event-edit/${record.id}/${newId()}")
}

private fun openSourceUrl(
    uriHandler: UriHandler,
    record: CaseRecord,
    vm: TalsanorViewModel
) {
    // runCatching turns any exception from openUri, such as a missing handler for the link, into
    // an error message instead of a crash.
    runCatching {
        uriHandler.openUri(record.sourceUrl)
    }.onFailure {
        vm.showError("Не удалось открыть ссылку во внешнем браузере.")
    }
}

private fun openLinkOrReport(
    uriHandler: UriHandler,
    vm: TalsanorViewModel,
    state: ScreenState,
    url: String
) {
    // Same as openSourceUrl, but the error is reported against the current workspace key.
    runCatching {
        uriHandler.openUri(url)
    }.onFailure {
        vm.showError(
            "Не удалось открыть ссылку во внешнем браузере.",
            state.workspaceKey
        )
    }
}

private fun LazyListScope.courtUpdateItem(
    sourceProgress: CourtUpdateUi?,
    state: ScreenState,
    sourceUrl: String,
    vm: TalsanorViewModel,
    record: CaseRecord
) {
    item {
        CourtSourceButton(
            state = state,
            sourceUrl = sourceUrl,
            isRefreshing = sourceProgress?.active == true,
            idleText = "Обновить с сайта суда",
            testTag = "case_refresh_source",
            onRefresh = { vm.refreshCourt(record.id, state.workspaceKey) }
        )
        // The status line and error appear only once progress exists for this screen.
        sourceProgress?.let {
            Text(
                it.status,
                modifier = Modifier.testTag("court_refresh_status"),
                style = MaterialTheme.typography.labelLarge
            )
            it.error?.let { message -> Information(message, isError = true) }
        }
        // The time is stored as epoch milliseconds and shown in the device's default time zone, so
        // the same instant reads differently across zones. The line is skipped when no success is
        // recorded for this record id.
        val lastSuccess = state.sync.sourceLastSuccessAt[record.id]
        if (lastSuccess != null) {
            Text(
                "Последнее получение: ${
                    Instant.ofEpochMilli(lastSuccess)
                        .atZone(ZoneId.systemDefault())
                        .format(DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm"))
                }",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall
            )
        }
    }
}
