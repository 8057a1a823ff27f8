package ru.talsanor.cases.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.OpenInNew
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.Event
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.UriHandler
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import ru.talsanor.cases.domain.AppSnapshot
import ru.talsanor.cases.domain.CaseEventRecord
import ru.talsanor.cases.domain.CaseRecord
import ru.talsanor.cases.domain.GuestCourtReview
import ru.talsanor.cases.domain.HearingRecord
import ru.talsanor.cases.domain.HistoryEntry
import ru.talsanor.cases.domain.PARTY_LABELS

// Fills the case details column: summary, actions, collapsible sections and notes.
private fun androidx.compose.foundation.lazy.LazyListScope.addCaseDetailsItems(
    state: ScreenState,
    pendingChanges: Int,
    record: CaseRecord,
    vm: TalsanorViewModel,
    uriHandler: UriHandler,
    snapshot: AppSnapshot,
    sourceProgress: CourtUpdateUi,
    sourceParties: List<String>,
    sourceFacts: List<Pair<String, String>>,
    sourceEvents: List<SourceEventUi>,
    extraParties: Map<String, List<String>>,
    linked: Int,
    enforcements: Int,
    hearings: List<HearingRecord>,
    visibleHearings: List<HearingRecord>,
    events: List<CaseEventRecord>,
    history: List<HistoryEntry>,
    nextHearing: NextHearingSummary,
    proposals: List<SourceProposalUi>,
    matches: List<SourceMatchUi>,
    editConflicts: List<SyncConflictUi>,
    caseReviews: List<SourceCaseReviewUi>,
    guestReviews: List<GuestCourtReview>,
    sourceLink: String?,
    historyLimit: MutableIntState,
    chronologyLimit: MutableIntState,
    showParties: MutableState<Boolean>,
    showChanges: MutableState<Boolean>,
    showHearings: MutableState<Boolean>,
    showEvents: MutableState<Boolean>,
    showRelated: MutableState<Boolean>,
    showEnforcement: MutableState<Boolean>,
    showSource: MutableState<Boolean>,
    showHistory: MutableState<Boolean>,
    showNotes: MutableState<Boolean>,
    hearingFilter: MutableState<String>,
    deleteTarget: MutableState<CaseDeleteRequest?>,
    listState: LazyListState,
    scope: CoroutineScope,
    now: MutableState<Long>,
) {
    if (state.error != null) item { Information(state.error, true) }
    if (state.bridgeAttached) item { bridgeStatusItem(state, record) }
    item {
        CasePrimaryInfo(record, sourceFacts)
    }
    item {
        nextHearingItem(nextHearing, vm, record, showHearings, scope, listState)
    }
    if (pendingChanges > 0) {
        item {
            pendingChangesItem(pendingChanges, showChanges, scope, listState)
        }
    }
    item {
        timelineItem(events, record, snapshot, vm, now)
    }
    // Only facts labelled "Полнота сведений" (compared case-insensitively) are repeated here as
    // warnings. They are keyed by their position among those matches, so the keys stay distinct
    // even when two facts have the same text.
    sourceFacts.filter { it.first.equals("Полнота сведений", true) }.forEachIndexed { index, fact ->
        item(key = "source-warning-$index") { Information(fact.second, true) }
    }
    item {
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedButton(
                onClick = { openAddHearing(record, vm) },
                modifier = Modifier.testTag("add_hearing"),
                content = {
                    Icon(
                        Icons.Outlined.Event,
                        contentDescription = null,
                        modifier = Modifier.size(18.dp)
                    )
                    Spacer(Modifier.width(6.dp))
                    Text("Заседание")
                }
            )
            OutlinedButton(
                onClick = { openAddEvent(record, vm) },
                modifier = Modifier.testTag("add_event"),
                content = { Icon(Icons.Outlined.Add, null); Spacer(Modifier.width(6.dp)); Text("Событие") }
            )
        }
    }
    // This condition and the next are exact opposites, so a case always shows exactly one link:
    // the court page when a source URL is set, otherwise the number link.
    if (!record.sourceUrl.isNullOrBlank()) {
        item {
            OutlinedButton(
                onClick = { openSource(record, uriHandler, vm) },
                modifier = Modifier.fillMaxWidth(),
                content = {
                    Icon(Icons.AutoMirrored.Outlined.OpenInNew, null)
                    Spacer(Modifier.width(6.dp))
                    Text("Открыть страницу на sudrf.ru")
                })
        }
    }
    if (record.sourceUrl.isNullOrBlank()) {
        item {
            KadNumberLink(record.number, "case_detail_kad_number_link") { number ->
                kadNumberClicked(uriHandler, vm, state, number)
            }
        }
    }
    sourceLink?.let {
        item {
            sourceProgressItem(
                sourceProgress,
                state,
                it,
                vm,
                record
            )
        }
    }
    item {
        CaseDisclosure(
            title = "Другие участники",
            count = extraParties.size + sourceParties.size,
            expanded = showParties.value,
            onToggle = { showParties.value = !showParties.value },
            testTag = "case_other_parties",
            description = if (sourceParties.isNotEmpty()) "Есть сведения сайта суда" else null,
            warningCountLabel = "групп"
        )
    }
    if (showParties.value) {
        extraParties.forEach { (role, names) ->
            item(key = "party-$role") {
                ValueBlock(
                    PARTY_LABELS[role] ?: role,
                    names.joinToString("\n")
                )
            }
        }
    }
    if (showParties.value && sourceParties.isNotEmpty()) {
        item { SourcePartiesNote() }
        // Source parties are keyed by index rather than by name, so repeated names still get
        // distinct lazy-list keys.
        items(
            sourceParties.withIndex().toList(),
            key = { "source-party-${it.index}" }) {
            sourcePartyItem(it)
        }
    }

    item {
        linkedCasesItem(linked, showRelated, snapshot)
    }
    if (showRelated.value && snapshot.caseLinkWarnings.isNotEmpty()) {
        item { RelatedWarningsNote() }
    }
    if (showRelated.value) {
        item { relatedCasesItem(snapshot, record, state, vm) }
    }

    item(key = "case-enforcement-header") {
        enforcementHeaderItem(enforcements, showEnforcement)
    }
    if (showEnforcement.value) {
        item { enforcementItem(snapshot, record, vm, state) }
    }

    // This header is always present and keyed, while the summary item above appears only when
    // pendingChanges > 0.
    item(key = "case-changes-header") {
        changesHeaderItem(pendingChanges, showChanges)
    }

    if (showChanges.value) {
        // Each item family has its own key prefix so that keys stay unique across the whole list,
        // as LazyColumn requires.
        items(editConflicts, key = { "sync-conflict-${it.operationId}" }
        ) { conflict ->
            syncConflictItem(conflict, snapshot, state, vm)
        }
        items(
            proposals,
            key = { "source-proposal-${it.id}:${it.version}" }
        ) { proposal ->
            sourceProposalItem(proposal, snapshot, state, vm)
        }
        items(
            matches,
            key = { "source-match-${it.id}" }) { match ->
            sourceMatchItem(match, snapshot, state, vm)
        }
        items(
            guestReviews, key = { "guest-review-${it.id}" }) { review ->
            guestReviewItem(review, snapshot, state, vm)
        }
        items(
            caseReviews,
            key = { "case-source-review-${it.id}:${it.baseRevision}" }
        ) { proposal ->
            caseSourceReviewItem(
                proposal, snapshot, state, vm, record, sourceProgress
            )
        }
        // The empty note depends on the pendingChanges count passed in, not on whether the lists
        // above rendered anything.
        if (pendingChanges == 0) {
            item { NoChangesNote() }
        }
    }

    item(key = "case-hearings-header") {
        CaseDisclosure(
            title = "Все заседания",
            count = hearings.size,
            expanded = showHearings.value,
            onToggle = { showHearings.value = !showHearings.value },
            testTag = "case_hearings_toggle"
        )
    }
    if (showHearings.value) {
        item {
            FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // These values are stored in hearingFilter. visibleHearings is expected to be
                // filtered by the same strings, so renaming one side breaks the chip selection.
                listOf("all" to "Все", "future" to "Предстоящие", "past" to "Прошедшие", "clarify" to "Уточнить").forEach { (value, title) ->
                    val selected = hearingFilter.value == value
                    FilterChip(selected = selected, onClick = { hearingFilter.value = value }, label = { Text(title) })
                }
            }
        }
        // There are two distinct empty states: the case has no hearings at all, or it has hearings
        // but the current filter hides every one.
        if (hearings.isEmpty()) {
            item { EmptyHearingsNote() }
        } else if (visibleHearings.isEmpty()) {
            item { NoVisibleHearingsNote() }
        }
        items(
            visibleHearings,
            key = { "hearing-${it.id}" }) { hearing ->
            hearingItem(
                hearing,
                snapshot,
                state,
                record,
                vm,
                deleteTarget
            )
        }
    }

    item {
        CaseDisclosure(
            title = "События и сроки",
            count = events.size,
            expanded = showEvents.value,
            onToggle = { showEvents.value = !showEvents.value },
            testTag = "case_events_toggle"
        )
    }
    if (showEvents.value) {
        if (events.isEmpty()) {
            item {
                EmptyEventsNote()
            }
        }
        items(
            events,
            key = { "event-${it.id}" }) { event ->
            eventItem(
                event,
                state,
                record,
                vm,
                deleteTarget
            )
        }
    }

    item {
        CaseDisclosure(
            title = "Сведения сайта суда",
            count = sourceFacts.size + sourceEvents.size,
            expanded = showSource.value,
            onToggle = { showSource.value = !showSource.value },
            testTag = "case_source_toggle"
        )
    }
    if (showSource.value && sourceFacts.isNotEmpty()) {
        item {
            SourceFactsNote()
        }
        items(
            sourceFacts.withIndex().toList(),
            key = { "source-fact-${it.index}" }) {
            sourceFactItem(it)
        }
    }
    if (showSource.value && sourceEvents.isNotEmpty()) {
        item {
            SectionTitle("Хронология суда · ${sourceEvents.size}")
            Text(
                "Исходные сведения суда. Даты публикации показаны отдельно от дат событий.",
                style = MaterialTheme.typography.bodySmall
            )
        }
        // Only the first chronologyLimit events are shown. take throws on a negative count, so the
        // limit must stay at zero or above.
        items(
            sourceEvents.take(chronologyLimit.intValue),
            key = { "source-event-${it.key}" }) {
            sourceEventItem(it)
        }
        // Each tap adds 20 to the limit. For example, with 45 events and a limit of 20, the list
        // shows 20, then 40, then all 45, and at that point this button disappears.
        if (sourceEvents.size > chronologyLimit.intValue) {
            item {
                TextButton(
                    onClick = { chronologyLimit.intValue = chronologyLimit.intValue + 20 },
                    content = { Text("Показать ещё") }
                )
            }
        }
    }

    item {
        CaseDisclosure(
            title = "История изменений",
            count = history.size,
            expanded = showHistory.value,
            onToggle = { showHistory.value = !showHistory.value },
            testTag = "case_history_toggle"
        )
    }
    if (showHistory.value) {
        if (history.isEmpty()) {
            item {
                EmptyHistoryNote()
            }
        }
        // History paging follows the chronology above: the first historyLimit entries are shown,
        // and the button below adds 20 until everything is visible.
        items(
            history.take(historyLimit.intValue),
            key = { "history-${it.id}" }) { entry ->
            historyItem(entry)
        }
        if (history.size > historyLimit.intValue) {
            item {
                TextButton(
                    onClick = { historyLimit.intValue = historyLimit.intValue + 20 },
                    content = { Text("Показать ещё") }
                )
            }
        }
    }

    item {
        notesHeaderItem(snapshot, record, showNotes)
    }
    if (showNotes.value) {
        // Previous numbers and the lawyer's note are each skipped when empty, but the footer is
        // always shown while notes are expanded.
        if (record.numberAliases.isNotEmpty()) item {
            ValueBlock(
                "Предыдущие номера",
                record.numberAliases.joinToString("\n")
            )
        }
        if (record.notes.isNotBlank()) item {
            ValueBlock("Заметка юриста", record.notes)
        }
        item {
            notesFooterItem(snapshot, record)
        }
    }

    // This footer is added unconditionally and is always the last item, whichever sections are
    // expanded.
    item { SourceFooterNote() }
}
