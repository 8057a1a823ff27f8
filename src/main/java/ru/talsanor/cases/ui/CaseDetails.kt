/*
 * Renders the detail screen for one case as a single lazy list. CaseDetails gathers the case's
 * hearings, events, history and court-sync data from the screen state and keeps the per-case
 * expand flags, hearing filter and page limits in saveable state. It passes all of this through
 * caseDetailsContent to addCaseDetailsItems, which emits the items in a fixed order. Some section
 * headers carry fixed item keys, so openChanges, revealHearings and the enforcement entry path can
 * expand a section and then call scrollToSection to bring it into view. The menu and the hearing
 * actions share one delete flow: they write a target string into deleteConfirm, which opens a
 * confirmation dialog, and confirmDelete reads that string, clears it and hands the matching
 * repository call to saveThen.
 */
package ru.talsanor.cases.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.OpenInNew
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.Event
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.MenuDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.platform.UriHandler
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import ru.talsanor.cases.data.LocalRepository
import ru.talsanor.cases.domain.AppSnapshot
import ru.talsanor.cases.domain.CaseEventRecord
import ru.talsanor.cases.domain.CaseRecord
import ru.talsanor.cases.domain.FieldScope
import ru.talsanor.cases.domain.FieldValueData
import ru.talsanor.cases.domain.GuestCourtReview
import ru.talsanor.cases.domain.HearingRecord
import ru.talsanor.cases.domain.HearingStatus
import ru.talsanor.cases.domain.HistoryEntry
import ru.talsanor.cases.domain.PARTY_LABELS
import ru.talsanor.cases.domain.ScheduleRules
import ru.talsanor.cases.domain.WorkStatus
import ru.talsanor.cases.domain.displayValue
import ru.talsanor.cases.domain.newId
import ru.talsanor.cases.domain.scheduleClarification

/**
 * Entry composable for one case. It derives every list and count it needs from state and snapshot
 * on each recomposition, then draws the top bar, the list body and at most two dialogs. The review
 * dialog yields to the delete dialog, so both are never open at once. initialSection
 * "enforcements" opens with the enforcement section expanded and scrolled into view; any other
 * value opens the screen with nothing extra. Back presses go to backFromCase, the same call the
 * top bar's back button makes.
 */
@Composable
fun CaseDetails(record: CaseRecord, state: ScreenState, vm: TalsanorViewModel, initialSection: String? = null) {
    val snapshot = state.snapshot
    // Both values are collected as State objects and handed to the app bar, so only its back label
    // reads them and reacts when they change.
    val currentTab = vm.tab.collectAsState(); val trail = vm.caseTrail.collectAsState()
    val menu = remember { mutableStateOf(false) }
    // Holds the pending delete target: "case", "hearing/<id>" or "event/<id>". Null means no
    // confirmation is open. It is saveable, so an open confirmation survives configuration
    // changes.
    val deleteConfirm = rememberSaveable { mutableStateOf<String?>(null) }
    // The history and chronology page sizes are keyed only by record.id. Opening another case
    // resets them to 20, but a workspace change does not.
    val historyLimit = rememberSaveable(record.id) { mutableIntStateOf(20) }
    val chronologyLimit = rememberSaveable(record.id) { mutableIntStateOf(20) }
    // Each section flag is keyed by workspace and case, so every case starts with all sections
    // collapsed and keeps its own choices across recreation.
    val showParties = rememberSaveable(state.workspaceKey, record.id) { mutableStateOf(false) }; val showChanges = rememberSaveable(state.workspaceKey, record.id) { mutableStateOf(false) }; val showHearings = rememberSaveable(state.workspaceKey, record.id) { mutableStateOf(false) }; val showEvents = rememberSaveable(state.workspaceKey, record.id) { mutableStateOf(false) }; val showRelated = rememberSaveable(state.workspaceKey, record.id) { mutableStateOf(false) }; val showEnforcement = rememberSaveable(state.workspaceKey, record.id) { mutableStateOf(false) }; val showSource = rememberSaveable(state.workspaceKey, record.id) { mutableStateOf(false) }; val showHistory = rememberSaveable(state.workspaceKey, record.id) { mutableStateOf(false) }; val showNotes = rememberSaveable(state.workspaceKey, record.id) { mutableStateOf(false) }
    // One of "all", "future", "past" or "clarify". The chips in addCaseDetailsItems write these
    // keys, and filteredHearings below reads them.
    val hearingFilter = rememberSaveable(state.workspaceKey, record.id) { mutableStateOf("all") }
    val listState = rememberLazyListState(); val scrollScope = rememberCoroutineScope()
    // Current time shared by the hearing filter, the next-hearing summary and the important-events
    // card. It is updated by the once-a-minute loop that follows.
    val now = remember { mutableStateOf(Instant.now()) }
    // Refresh the clock once a minute so past/future hearing filters stay current.
    LaunchedEffect(record.id) { while (isActive) { delay(60_000); now.value = Instant.now() } }
    val uriHandler = LocalUriHandler.current
    // Uses the stored source URL when it is non-blank and otherwise falls back to kadNumberUrl
    // built from the case number. addCaseDetailsItems shows the court update block only when this
    // result is non-null.
    val kadUrl = record.sourceUrl.takeUnless { it.isNullOrBlank() } ?: kadNumberUrl(record.number)
    // Only this owner's non-deleted hearings are kept. A missing date compares as "9999" and a
    // missing time as "99:99", so undated hearings sort after any date string below "9999", and
    // untimed ones sort after timed ones on the same date.
    val hearings = snapshot.hearingsFor(record.id).filterNot { it.deleted || it.ownerId != snapshot.ownerId }.sortedWith(compareBy({ it.schedule.localDate ?: "9999" }, { it.schedule.localTime ?: "99:99" }))
    val events = snapshot.eventsFor(record.id).filterNot { it.deleted || it.ownerId != snapshot.ownerId }.sortedWith(compareBy({ it.schedule.localDate }, { it.schedule.localTime }))
    // Only this case's entries for the current owner are kept, newest first, because the history
    // section pages from the top.
    val history = snapshot.history.filter { it.caseId == record.id && it.ownerId == snapshot.ownerId }.sortedByDescending { it.atMillis }
    val sourceEvents = state.sync.sourceEvents[record.id].orEmpty()
    val sourceFacts = state.sync.sourceFacts[record.id].orEmpty(); val sourceProgress = state.sync.courtUpdates[record.id]
    // sourceChangesCount drives the pending notice, the changes header and the review prompt.
    // nextHearing uses now.value, so it is recomputed when the clock ticks.
    val sourceChangesCount = pendingReviewCount(state.sync, record.id); val nextHearing = summarizeNextHearing(hearings, record.id, snapshot.ownerId, now.value)
    val durableRoles = setOf("plaintiffs","defendants","administrative_plaintiffs","administrative_defendants","accused","criminal_defendants")
    // Roles outside the six main party keys with at least one name form the "other participants"
    // groups. Roles with empty name lists are dropped, so they never count toward the section
    // total.
    val extraRoles = record.partyRoles.filterKeys { it !in durableRoles }.filterValues { it.isNotEmpty() }
    // Source facts whose title names a participant other than the main parties.
    val participantKeywords = listOf("представител","треть","иные лица","заинтересован","прокурор","потерпев","подсудим","заявител","свидетел","защитник","эксперт","переводчик","специалист","осужден","должник","взыскател")
    // Fact titles are lowercased with the Russian locale before the substring test, so capitalised
    // Cyrillic titles still match the lowercase stems.
    val sourceParties = sourceFacts.filter { pair -> participantKeywords.any { pair.first.lowercase(Locale.forLanguageTag("ru-RU")).contains(it) } }
    // A conflict belongs here when either its caseId or its entityId equals the case id.
    val conflicts = state.sync.conflicts.filter { it.caseId == record.id || it.entityId == record.id }
    val proposals = state.sync.proposals.filter { it.caseId == record.id }; val matches = state.sync.matches.filter { it.caseId == record.id }
    val reviews = state.sync.caseReviews.filter { it.caseId == record.id }; val guestReviews = state.sync.guestReviews.filter { it.caseId == record.id }
    // Only counts are taken here. The related and enforcement sections load their own rows when
    // expanded.
    val relatedCount = snapshot.relatedCasesFor(record.id).size; val enforcementCount = snapshot.enforcements.count { !it.deleted && it.ownerId == snapshot.ownerId && it.caseId == record.id }
    // Worked cases: a PLANNED hearing whose instant is not before now appears under "future". A
    // PLANNED hearing ten minutes in the past appears under "past". A HELD or CANCELLED hearing
    // appears under "past" even if its date is ahead. A hearing with no computable instant never
    // appears in "future" and appears in "past" only by status. "clarify" keeps PLANNED hearings
    // for which scheduleClarification returns non-null.
    val filteredHearings = hearings.filter { hearing -> when(hearingFilter.value) { "future" -> hearing.status == HearingStatus.PLANNED && ScheduleRules.instant(hearing.schedule)?.let { !it.isBefore(now.value) } == true; "past" -> hearing.status in setOf(HearingStatus.HELD, HearingStatus.CANCELLED) || ScheduleRules.instant(hearing.schedule)?.let { it.isBefore(now.value) } == true; "clarify" -> hearing.status == HearingStatus.PLANNED && scheduleClarification(hearing.schedule) != null; else -> true } }
    // Request tracking, traced: a refresh with id R turns active, so observed becomes R. When it
    // turns inactive with the same id, finished becomes R. If changes are pending and auto is not
    // R, auto becomes R and the prompt opens. A later recomposition with the same R does not
    // reopen it.
    var observedSourceRequest by rememberSaveable(state.workspaceKey, record.id) { mutableStateOf<String?>(null) }
    var finishedSourceRequest by rememberSaveable(state.workspaceKey, record.id) { mutableStateOf<String?>(null) }
    var autoReviewRequestId by rememberSaveable(state.workspaceKey, record.id) { mutableStateOf<String?>(null) }
    val reviewPrompt = rememberSaveable(state.workspaceKey, record.id) { mutableStateOf(false) }
    // Keyed on the section and case, so the jump runs once per opening rather than on every
    // recomposition.
    LaunchedEffect(initialSection, record.id) { if (initialSection == "enforcements") { showEnforcement.value = true; scrollToSection(listState, "case-enforcement-header") } }
    // A court refresh counts as finished once the request seen active is no longer active.
    LaunchedEffect(sourceProgress?.requestId, sourceProgress?.active) { when { sourceProgress?.active == true -> observedSourceRequest = sourceProgress.requestId; sourceProgress != null && observedSourceRequest == sourceProgress.requestId -> finishedSourceRequest = sourceProgress.requestId } }
    // Offer the review dialog once per finished request while changes are pending.
    LaunchedEffect(finishedSourceRequest, sourceChangesCount) { when { sourceChangesCount == 0 -> reviewPrompt.value = false; finishedSourceRequest != null && autoReviewRequestId != finishedSourceRequest -> { autoReviewRequestId = finishedSourceRequest; reviewPrompt.value = true } } }
    // Runs again whenever the case, its source URL or the workspace changes. Cases without a
    // source URL never trigger a load.
    LaunchedEffect(record.id, record.sourceUrl, state.workspaceKey) { if (!record.sourceUrl.isNullOrBlank()) vm.loadCourtDetails(record.id, state.workspaceKey) }
    BackHandler { vm.backFromCase(state.workspaceKey) }
    // The top bar receives the menu and delete state, so its menu items can open the same delete
    // confirmation as the rest of the screen.
    Scaffold(topBar = { CaseDetailsAppBar(vm, state, record, trail, currentTab, menu, deleteConfirm) }) { pad ->
        caseDetailsContent(listState, state, record, sourceFacts, nextHearing, vm, showHearings, scrollScope, sourceChangesCount, showChanges, events, snapshot, uriHandler, kadUrl, sourceProgress, extraRoles, sourceParties, showParties, relatedCount, showRelated, enforcementCount, showEnforcement, conflicts, proposals, matches, guestReviews, reviews, hearings, hearingFilter, filteredHearings, deleteConfirm, showEvents, sourceEvents, showSource, chronologyLimit, history, showHistory, historyLimit, showNotes, now, pad)
    }
    // Shown only while changes remain and no delete confirmation is open. Dismissing it only
    // clears the flag; it does not touch the request ids, so it stays closed for that request.
    if (reviewPrompt.value && sourceChangesCount > 0 && deleteConfirm.value == null) AlertDialog(onDismissRequest={reviewPrompt.value=false}, confirmButton={ReviewChangesConfirmButton(reviewPrompt, showChanges, scrollScope, listState)}, dismissButton={ReviewChangesDismissButton(reviewPrompt)}, text={ReviewChangesText(sourceChangesCount)})
    // The confirm, title and text slots all read deleteConfirm to decide whether a whole case or a
    // single record is being deleted.
    if (deleteConfirm.value != null) AlertDialog(onDismissRequest={deleteConfirm.value=null}, confirmButton={DeleteConfirmButton(deleteConfirm, vm, state, record, hearings, events)}, dismissButton={CaseDetailsDeleteDialogDismiss(deleteConfirm)}, title={DeleteTitle(deleteConfirm)}, text={DeleteText(deleteConfirm)})
}

// Waits for the list to have items, then pages through it until the item with the
// given key is laid out and animates to it.
internal suspend fun scrollToSection(listState: LazyListState, key: String) {
    // Scrolling needs a laid-out list, so this suspends until totalItemsCount is positive before
    // it starts paging.
    snapshotFlow { listState.layoutInfo.totalItemsCount }
        .first { it > 0 }
    // Only visible items expose their keys, so the loop jumps forward a screenful at a time and
    // checks what is laid out. Example: 30 items, 8 visible, target at index 15. The first pass
    // scrolls to 0 and sees 0–7, so next is 8. The second pass scrolls to 8, sees index 15 and
    // animates there.
    var index = 0
    while (index < listState.layoutInfo.totalItemsCount) {
        listState.scrollToItem(index)
        // Returns as soon as the key is laid out. If no item ever carries the key, the loop ends
        // at the last index without scrolling further.
        listState.layoutInfo.visibleItemsInfo.firstOrNull { it.key == key }?.let { section ->
            listState.animateScrollToItem(section.index)
            return
        }
        val nextIndex = listState.layoutInfo.visibleItemsInfo.lastOrNull()?.index?.plus(1) ?: (index + 1)
        // The maxOf guarantees progress of at least one index, even if nothing is visible or the
        // last visible index lies behind the current position.
        index = maxOf(index + 1, nextIndex)
    }
}

/**
 * The section flag is set before scrolling starts, so by the time the list has items the changes
 * header is in place, and expanding the section keeps its rows in view after the header.
 */
internal fun openChanges(scrollScope: CoroutineScope, showChanges: MutableState<Boolean>, listState: LazyListState) {
    showChanges.value = true
    scrollScope.launch { scrollToSection(listState, "case-changes-header") }
}

/**
 * Top bar for one case. The caller owns menu and deleteTarget, so it sees whether the overflow
 * menu is open and which delete is pending.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun CaseDetailsAppBar(vm: TalsanorViewModel, state: ScreenState, record: CaseRecord, caseTrail: State<ArrayList<String>>, selectedTab: State<Int>, menu: MutableState<Boolean>, deleteTarget: MutableState<String?>) {
    // The title is a fixed label. The actions hold the edit button and an overflow menu with
    // archive and delete.
    TopAppBar(
        title = { Text("Дело", maxLines = 1, overflow = TextOverflow.Ellipsis) },
        navigationIcon = {
            // Back label depends on where the case was opened from
            val target = when {
                // A non-empty case trail takes priority over the selected tab. Only tab index 4
                // switches the label away from the list wording.
                caseTrail.value.isNotEmpty() -> "К предыдущему делу"
                selectedTab.value == 4 -> "К изменениям"
                else -> "К списку"
            }
            SymbolButton(Symbol.Back, target) { vm.backFromCase(state.workspaceKey) }
        },
        actions = {
            TextButton(onClick = { vm.navigate("case-edit/${record.id}") }, modifier = Modifier.testTag("edit_case")) { Icon(Icons.Default.Edit, null); Text("Редактировать") }
            Box {
                // Opening the menu only flips the caller-owned flag. archiveMenuItems closes it
                // again before acting.
                TextButton(onClick = { menu.value = true }) { Icon(Icons.Default.MoreVert, null); Text("ещё") }
                DropdownMenu(expanded = menu.value, onDismissRequest = { menu.value = false }) {
                    // The archive label and the delete item are built in archiveMenuItems. The
                    // delete item only sets the delete target; deletion happens after the dialog
                    // confirms it.
                    archiveMenuItems(vm, record, state, deleteTarget, menu)
                }
            }
        }
    )
}

// Expands the hearings section and scrolls to its header
internal fun revealHearings(scope: CoroutineScope, showHearings: MutableState<Boolean>, listState: LazyListState) {
    // The flag is set before the scroll is launched, so the header item is present when
    // scrollToSection looks for it.
    showHearings.value = true
    scope.launch {
        scrollToSection(listState, "case-hearings-header")
    }
}

@Composable
private fun ColumnScope.archiveMenuItems(
    vm: TalsanorViewModel,
    record: CaseRecord,
    state: ScreenState,
    deleteTarget: MutableState<String?>,
    menu: MutableState<Boolean>
) {
    // The label depends on whether the case is completed, but both labels run the same
    // toggleWorkStatusAction, keyed per case as "case/<id>" within the workspace. The menu is hidden
    // before the save is started.
    DropdownMenuItem(
        text = { Text(if (record.workStatus == WorkStatus.COMPLETED) "Вернуть в работу" else "В архив") },
        onClick = {
            setMenuVisible(menu, false)
            vm.saveThen("case/${record.id}", state.workspaceKey, toggleWorkStatusAction(record))
        }
    )
    // Writes "case" as the delete target, which opens the confirmation dialog in CaseDetails with
    // the whole-case title and text.
    DropdownMenuItem(
        text = { Text("Удалить") },
        onClick = {
            setMenuVisible(menu, false)
            setDeleteTarget(deleteTarget, "case")
        }
    )
}

private fun setMenuVisible(menu: MutableState<Boolean>, value: Boolean) {
    menu.value = value
}

private fun setDeleteTarget(deleteTarget: MutableState<String?>, value: String) {
    deleteTarget.value = value
}

// Archives a case or returns it to work through toggleCaseWorkStatus.
private fun toggleWorkStatusAction(record: CaseRecord): suspend (LocalRepository) -> Unit = { repository ->
    repository.toggleCaseWorkStatus(record)
}

/**
 * Reads the clock state, so the composable that calls it recomposes each time the minute loop in
 * CaseDetails updates now.
 */
private fun currentInstant(nowDelegate: MutableState<Instant>): Instant = nowDelegate.value

// Screen body: the case details list, centred and limited in width.
@Composable
private fun caseDetailsContent(
    listState: LazyListState,
    state: ScreenState,
    record: CaseRecord,
    sourceFacts: List<Pair<String, String>>,
    nextHearing: NextHearingSummary?,
    vm: TalsanorViewModel,
    showHearings: MutableState<Boolean>,
    scrollScope: CoroutineScope,
    pendingChanges: Int,
    showChanges: MutableState<Boolean>,
    events: List<CaseEventRecord>,
    snapshot: AppSnapshot,
    uriHandler: UriHandler,
    sourceUrl: String?,
    courtProgress: CourtUpdateUi?,
    extraParties: Map<String, List<String>>,
    sourceParties: List<Pair<String, String>>,
    showParties: MutableState<Boolean>,
    linkedCases: Int,
    showRelated: MutableState<Boolean>,
    enforcementRecords: Int,
    showEnforcement: MutableState<Boolean>,
    editConflicts: List<SyncConflictUi>,
    proposals: List<SourceProposalUi>,
    matches: List<SourceMatchUi>,
    guestReviews: List<GuestCourtReview>,
    caseReviews: List<SourceCaseReviewUi>,
    hearings: List<HearingRecord>,
    hearingFilter: MutableState<String>,
    visibleHearings: List<HearingRecord>,
    deleteTarget: MutableState<String?>,
    showEvents: MutableState<Boolean>,
    sourceEvents: List<SourceEventUi>,
    showSource: MutableState<Boolean>,
    chronologyLimit: MutableIntState,
    history: List<HistoryEntry>,
    showHistory: MutableState<Boolean>,
    historyLimit: MutableIntState,
    showNotes: MutableState<Boolean>,
    now: MutableState<Instant>,
    padding: PaddingValues,
) {
    // The Box takes the scaffold padding and centres the list. widthIn caps the list at 840 dp on
    // wide screens.
    Box(Modifier.fillMaxSize().padding(padding), contentAlignment = Alignment.TopCenter) {
        LazyColumn(
            modifier = Modifier.widthIn(max = 840.dp).fillMaxSize().testTag("case_details_list"),
            state = listState,
            contentPadding = PaddingValues(20.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // Every parameter is passed through unchanged. This item-building call is the only
            // content of the column.
            addCaseDetailsItems(
                state, pendingChanges, record, vm, uriHandler, snapshot, courtProgress, sourceParties,
                sourceFacts, sourceEvents, extraParties, linkedCases, enforcementRecords, hearings,
                visibleHearings, events, history, nextHearing, proposals, matches, editConflicts,
                caseReviews, guestReviews, sourceUrl, historyLimit, chronologyLimit, showParties,
                showChanges, showHearings, showEvents, showRelated, showEnforcement, showSource,
                showHistory, showNotes, hearingFilter, deleteTarget, listState, scrollScope, now
            )
        }
    }
}

/**
 * Called only when a bridge is attached, so without one no sync label item exists.
 */
private fun LazyListScope.recordSyncLabelItem(state: ScreenState, record: CaseRecord) {
    item { RecordSyncLabel(state, record.id) }
}

/**
 * Adds nothing when there is no upcoming hearing. The card's callbacks edit that hearing, open the
 * calendar for a given id, or expand and scroll to the full hearings section.
 */
private fun LazyListScope.nextHearingItem(
    nextHearing: NextHearingSummary?,
    vm: TalsanorViewModel,
    record: CaseRecord,
    showHearings: MutableState<Boolean>,
    scrollScope: CoroutineScope,
    listState: LazyListState
) {
    nextHearing?.let {
        item {
            NextHearingCard(
                it,
                { h -> vm.navigate("hearing-edit/${record.id}/${h.id}") },
                { id -> vm.openCalendar(id) },
                { revealHearings(scrollScope, showHearings, listState) }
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
    // The notice item exists only while changes are pending. Its action opens the changes section
    // and scrolls to it.
    if (pendingChanges > 0) {
        item {
            CasePendingReviewNotice(
                pendingChanges,
                { openChanges(scrollScope, showChanges, listState) }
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
    // The card receives the full events list with the case id, owner and current time, and works
    // out what to display from them. Tapping an event opens its editor route.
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
 * Opens the hearing editor with a fresh id from newId for this case.
 */
private fun navigateNewHearing(vm: TalsanorViewModel, record: CaseRecord) {
    vm.navigate("hearing-edit/${record.id}/${newId()}")
}

/**
 * Same route pattern as the hearing editor, but for events. The freshly made id is part of the
 * route.
 */
private fun navigateNewEvent(vm: TalsanorViewModel, record: CaseRecord) {
    vm.navigate("event-edit/${record.id}/${newId()}")
}

private fun openSourceUrl(
    uriHandler: UriHandler,
    record: CaseRecord,
    vm: TalsanorViewModel
) {
    // Any exception from openUri is caught, and an error message is shown instead of crashing.
    // This variant passes no workspace key to showError.
    runCatching {
        uriHandler.openUri(record.sourceUrl.orEmpty())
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
    // Same failure handling as openSourceUrl, but it opens the url it is given and scopes the
    // error to the workspace.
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
    // Everything sits in one item: the refresh button, the live status, any error, and the last
    // successful fetch time.
    item {
        CourtSourceButton(
            state = state,
            sourceUrl = sourceUrl,
            active = sourceProgress?.active == true,
            label = "Обновить с сайта суда",
            tag = "case_refresh_source",
            onClick = { vm.refreshCourt(record.id, state.workspaceKey) }
        )
        // The status and error lines appear only while the view model reports progress for this
        // case.
        sourceProgress?.let {
            Text(
                it.status,
                modifier = Modifier.testTag("court_refresh_status"),
                style = MaterialTheme.typography.labelLarge
            )
            it.error?.let { message -> Information(message, isError = true) }
        }
        // Stored as epoch milliseconds and formatted in the device's zone. No line is shown if the
        // case has never been fetched successfully.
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

// Fills the case details column: summary, actions, collapsible sections and notes.
private fun androidx.compose.foundation.lazy.LazyListScope.addCaseDetailsItems(
    state: ScreenState,
    pendingChanges: Int,
    record: CaseRecord,
    vm: TalsanorViewModel,
    uriHandler: UriHandler,
    snapshot: AppSnapshot,
    sourceProgress: CourtUpdateUi?,
    sourceParties: List<Pair<String, String>>,
    sourceFacts: List<Pair<String, String>>,
    sourceEvents: List<SourceEventUi>,
    extraParties: Map<String, List<String>>,
    linked: Int,
    enforcements: Int,
    hearings: List<HearingRecord>,
    visibleHearings: List<HearingRecord>,
    events: List<CaseEventRecord>,
    history: List<HistoryEntry>,
    nextHearing: NextHearingSummary?,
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
    deleteTarget: MutableState<String?>,
    listState: LazyListState,
    scope: CoroutineScope,
    now: MutableState<Instant>,
) {
    // Item order here is the on-screen order. The keyed headers further down are the targets of
    // scrollToSection.
    if (state.error != null) item { Information(state.error, true) }
    if (state.bridgeAttached) recordSyncLabelItem(state, record)
    item {
        CasePrimaryInfo(record, sourceFacts)
    }
    nextHearingItem(nextHearing, vm, record, showHearings, scope, listState)
    if (pendingChanges > 0) {
        pendingReviewItem(pendingChanges, showChanges, scope, listState)
    }
    importantEventsItem(events, record, snapshot, vm, now)
    // Each fact titled "Полнота сведений" (case-insensitive) becomes its own error notice, keyed
    // by its position among those facts.
    sourceFacts.filter { it.first.equals("Полнота сведений", true) }.forEachIndexed { index, fact ->
        item(key = "source-warning-$index") { Information(fact.second, true) }
    }
    item {
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedButton(
                onClick = { navigateNewHearing(vm, record) },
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
                onClick = { navigateNewEvent(vm, record) },
                modifier = Modifier.testTag("add_event"),
                content = { Icon(Icons.Outlined.Add, null); Spacer(Modifier.width(6.dp)); Text("Событие") }
            )
        }
    }
    // This condition and the next one are exact opposites, so a case shows either the open-page
    // button or the number link, never both.
    if (!record.sourceUrl.isNullOrBlank()) {
        item {
            OutlinedButton(
                onClick = { openSourceUrl(uriHandler, record, vm) },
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
                openLinkOrReport(uriHandler, vm, state, number)
            }
        }
    }
    // sourceLink is always non-null here, because it falls back to the number-based URL, so the
    // court update block appears for every case.
    sourceLink?.let {
        courtUpdateItem(
            sourceProgress,
            state,
            it,
            vm,
            record
        )
    }
    // The count adds role groups from the record to participant facts from the court source. For
    // example, 2 extra roles and 3 matching facts show 5.
    item {
        CaseDisclosure(
            title = "Другие участники",
            count = extraParties.size + sourceParties.size,
            expanded = showParties.value,
            onToggle = { showParties.value = !showParties.value },
            tag = "case_other_parties",
            summary = if (sourceParties.isNotEmpty()) "Есть сведения сайта суда" else null,
            countLabel = "групп"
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
        // Source parties have no ids, so their position in the list serves as the key.
        items(
            sourceParties.withIndex().toList(),
            key = { "source-party-${it.index}" }) {
            sourcePartyItem(it)
        }
    }

    item {
        linkedCasesItem(linked, showRelated, snapshot)
    }
    // The warnings note comes before the related cases item and appears only when the snapshot has
    // link warnings.
    if (showRelated.value && snapshot.caseLinkWarnings.isNotEmpty()) {
        item { RelatedWarningsNote() }
    }
    if (showRelated.value) {
        item { relatedCasesItem(snapshot, record, state, vm) }
    }

    // This key is what the initialSection "enforcements" jump in CaseDetails scrolls to.
    item(key = "case-enforcement-header") {
        enforcementHeaderItem(enforcements, showEnforcement)
    }
    if (showEnforcement.value) {
        item { enforcementItem(snapshot, record, vm, state) }
    }

    // This key is what openChanges scrolls to, from the notice, the review dialog and the
    // pending-changes path.
    item(key = "case-changes-header") {
        changesHeaderItem(pendingChanges, showChanges)
    }

    if (showChanges.value) {
        // Each review kind is a separate items block with a distinct key prefix, so ids from
        // different kinds cannot collide.
        items(editConflicts, key = { "sync-conflict-${it.operationId}" }
        ) { conflict ->
            syncConflictItem(conflict, snapshot, state, vm)
        }
        // The version is part of the key, so a proposal with a new version becomes a new item and
        // drops any item-local state.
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
        // The base revision is part of the key for the same reason as the proposal version.
        items(
            caseReviews,
            key = { "case-source-review-${it.id}:${it.baseRevision}" }
        ) { proposal ->
            caseSourceReviewItem(
                proposal, snapshot, state, vm, record, sourceProgress
            )
        }
        // The empty note depends on the pending count, not on whether the lists above it are
        // empty.
        if (pendingChanges == 0) {
            item { NoChangesNote() }
        }
    }

    // This key is what revealHearings scrolls to.
    item(key = "case-hearings-header") {
        CaseDisclosure(
            title = "Все заседания",
            count = hearings.size,
            expanded = showHearings.value,
            onToggle = { showHearings.value = !showHearings.value },
            tag = "case_hearings_toggle"
        )
    }
    if (showHearings.value) {
        item {
            FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // These chip keys are the exact strings the filter in CaseDetails matches. Any
                // other value behaves as "all".
                listOf("all" to "Все", "future" to "Предстоящие", "past" to "Прошедшие", "clarify" to "Уточнить").forEach { (value, title) ->
                    val selected = hearingFilter.value == value
                    FilterChip(selected = selected, onClick = { hearingFilter.value = value }, label = { Text(title) })
                }
            }
        }
        // The two notes tell apart a case with no hearings from a filter that hides all of them.
        // The count in the header always uses the unfiltered list.
        if (hearings.isEmpty()) {
            item { EmptyHearingsNote() }
        } else if (visibleHearings.isEmpty()) {
            item { NoVisibleHearingsNote() }
        }
        // The visible rows come from the filtered list, while the header count above comes from
        // all hearings.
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
            tag = "case_events_toggle"
        )
    }
    if (showEvents.value) {
        if (events.isEmpty()) {
            item {
                EmptyEventsNote()
            }
        }
        // Events are not filtered or paged. Every event for the case is listed once the section is
        // open.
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
            tag = "case_source_toggle"
        )
    }
    // The facts note and rows appear only when there are facts. The chronology block below is
    // checked separately.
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
        // Paging example: 45 court events with a limit of 20 show 20 and a "show more" button. One
        // press raises the limit to 40, and a second press raises it to 60, which shows all 45 and
        // hides the button.
        items(
            sourceEvents.take(chronologyLimit.intValue),
            key = { "source-event-${it.key}" }) {
            sourceEventItem(it)
        }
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
            tag = "case_history_toggle"
        )
    }
    if (showHistory.value) {
        if (history.isEmpty()) {
            item {
                EmptyHistoryNote()
            }
        }
        // History pages the same way as the chronology: 20 at first, plus 20 per press, newest
        // entries first.
        items(
            history.take(historyLimit.intValue),
            key = { "history-${it.id}" }) { entry ->
            HistoryCard(entry)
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
        // Previous numbers and the lawyer's note are each skipped when empty, but the footer with
        // the custom values is always shown while notes are expanded.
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

    // The footer note is the last item and is always present.
    item { SourceFooterNote() }
}

// Case details screen: the notes items of the list, the buttons and text of the
// pending-changes dialog and the delete confirmation.
internal val notesTitle = "Заметки и дополнительные сведения"
/**
 * Shared labels for the review dialog buttons and the delete confirm button.
 */
internal val reviewChangesLabel = "Перейти к изменениям в источнике"
internal val reviewDismissLabel = "Понятно"
internal val deleteLabel = "Удалить"

/**
 * Writes one of the chip keys that the hearing filter in CaseDetails matches.
 */
internal fun selectHearingFilter(hearingFilter: MutableState<String>, key: String) {
    hearingFilter.value = key
}

@Composable
internal fun notesHeaderItem(
    snapshot: AppSnapshot,
    record: CaseRecord,
    showNotes: MutableState<Boolean>
) {
    // Counter shows custom case values plus alternative case numbers
    val notesCount = snapshot.valuesFor(FieldScope.CASE, record.id).size + record.numberAliases.size
    // The arguments are positional: title, count, expanded, toggle action and test tag.
    CaseDisclosure(notesTitle, notesCount, showNotes.value, { showNotes.value = !showNotes.value }, "case_notes_toggle")
}

/**
 * The footer shows only the custom case values that are not Empty; the aliases and note are added
 * separately by the caller.
 */
@Composable
internal fun notesFooterItem(snapshot: AppSnapshot, record: CaseRecord) { ReadCustomValues(snapshot, FieldScope.CASE, record.id) }

@Composable
internal fun ReviewChangesConfirmButton(
    reviewDialog: MutableState<Boolean>,
    showChanges: MutableState<Boolean>,
    scrollScope: CoroutineScope,
    listState: LazyListState
) {
    // The prompt flag is cleared first, so the dialog closes while the changes section expands and
    // scrolls.
    TextButton(
        {
            reviewDialog.value = false
            openChanges(scrollScope, showChanges, listState)
        },
        Modifier.testTag("after_refresh_open_changes")
    ) {
        Text(reviewChangesLabel)
    }
}

@Composable
internal fun ReviewChangesDismissButton(reviewDialog: MutableState<Boolean>) {
    // Only closes the prompt. The pending changes remain and are still listed under the changes
    // section.
    TextButton({ reviewDialog.value = false }) {
        Text(reviewDismissLabel)
    }
}

@Composable
internal fun ReviewChangesText(pendingChanges: Int) {
    Text("Требуют решения: $pendingChanges. В карточке есть сведения суда, которые ещё не добавлены или требуют подтверждения. Сохранённые заседания не изменены этим сообщением.")
}

@Composable
internal fun DeleteConfirmButton(
    deleteTarget: MutableState<String?>,
    vm: TalsanorViewModel,
    state: ScreenState,
    record: CaseRecord,
    hearings: List<HearingRecord>,
    events: List<CaseEventRecord>
) {
    // Disabled while a save is running, so a second delete cannot be started until the current one
    // finishes.
    TextButton({ confirmDelete(vm, state, hearings, events, deleteTarget, record) }, enabled = !state.saving) {
        Text(deleteLabel)
    }
}

@Composable
internal fun DeleteTitle(deleteTarget: MutableState<String?>) {
    // Only the exact value "case" gets the case wording. Hearing and event targets share the
    // generic record wording.
    Text(if (deleteTarget.value == "case") "Удалить дело?" else "Удалить запись?")
}

@Composable
internal fun DeleteText(deleteTarget: MutableState<String?>) {
    Text(
        if (deleteTarget.value == "case") "Дело, его заседания и события исчезнут из списков. Проверьте, что выбрана нужная карточка."
        else "Эта запись исчезнет из карточки и календаря. История изменения сохранится."
    )
}

// Target is "case", "hearing/<id>" or "event/<id>"
private fun confirmDelete(
    vm: TalsanorViewModel,
    state: ScreenState,
    hearings: List<HearingRecord>,
    events: List<CaseEventRecord>,
    deleteTarget: MutableState<String?>,
    record: CaseRecord
) {
    // The target is read before it is cleared, and clearing it closes the dialog right away.
    // Example: "hearing/h7" looks up the hearing with id "h7". If no hearing in the list has that
    // id, nothing is saved.
    val target = deleteTarget.value
    deleteTarget.value = null
    // Deleting the case hands "home" to saveThen, while hearing and event deletes hand the case's
    // own route.
    if (target == "case") {
        vm.saveThen("home", state.workspaceKey) { repository -> repository.deleteCaseRecord(record) }
    } else if (target != null && target.startsWith("hearing/")) {
        val hearing = hearings.firstOrNull { it.id == target.substringAfter('/') }
        if (hearing != null) {
            vm.saveThen("case/${record.id}", state.workspaceKey) { repository -> repository.deleteHearingRecord(hearing) }
        }
    } else if (target != null && target.startsWith("event/")) {
        val event = events.firstOrNull { it.id == target.substringAfter('/') }
        if (event != null) {
            vm.saveThen("case/${record.id}", state.workspaceKey) { repository -> repository.deleteCaseEvent(event) }
        }
    }
}

@Composable
internal fun CaseDetailsDeleteDialogDismiss(deleteTarget: MutableState<String?>) {
    // Null means no delete confirmation is pending.
    // Dismisses the pending delete confirmation
    TextButton(
        onClick = { deleteTarget.value = null },
        content = { Text("Отмена") }
    )
}

/**
 * Only the value text is wrapped for selection; the label above it is not.
 */
@Composable
fun ValueBlock(label: String, value: String) {
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text(
            label,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.labelLarge
        )
        SelectionContainer {
            Text(value, style = MaterialTheme.typography.bodyLarge)
        }
    }
}

@Composable
internal fun ReadCustomValues(snapshot: AppSnapshot, scope: FieldScope, id: String) {
    // Fields whose value is FieldValueData.Empty are dropped. If nothing remains, no column is
    // drawn at all.
    val values = snapshot.valuesFor(scope, id).filterValues { it != FieldValueData.Empty }
    if (values.isNotEmpty()) {
        Column(
            verticalArrangement = Arrangement.spacedBy(10.dp),
            horizontalAlignment = Alignment.Start
        ) {
            for ((key, value) in values) {
                // The value's key is looked up among the definitions. Without a match the generic
                // label is used. A hidden definition gets a suffix on its label but is still
                // shown.
                val definition = snapshot.definitions.firstOrNull { it.id == key }
                ValueBlock(
                    (definition?.label ?: "Дополнительное поле") + if (definition?.hidden == true) " · скрытое" else "",
                    displayValue(value, definition)
                )
            }
        }
    }
}

@Composable
private fun HistoryCard(entry: HistoryEntry) {
    // The formatted time is cached per timestamp, so it is not rebuilt on every recomposition.
    val dateTime = remember(entry.atMillis) {
        Instant.ofEpochMilli(entry.atMillis)
            .atZone(ZoneId.systemDefault())
            .format(DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm"))
    }
    // Expansion is keyed by entry id, so each card keeps its own state across recreation.
    var expanded by rememberSaveable(entry.id) { mutableStateOf(false) }

    Surface(
        shape = RoundedCornerShape(8.dp),
        color = MaterialTheme.colorScheme.surfaceVariant
    ) {
        Column(modifier = Modifier.fillMaxWidth().padding(12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Text(entry.summary, style = MaterialTheme.typography.titleSmall)
            Text(dateTime, style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurfaceVariant)

            // Each change becomes a block of label, before and after, separated by blank lines. A
            // null or blank side shows the "not filled" placeholder. With no changes the text is
            // empty and the whole detail area is skipped.
            val detailedText = entry.changes.joinToString("\n\n") { change ->
                val before = change.before?.takeIf { it.isNotBlank() } ?: "Не заполнено"
                val after = change.after?.takeIf { it.isNotBlank() } ?: "Не заполнено"
                "${change.label}\nБыло: $before\nСтало: $after"
            }
            if (detailedText.isNotBlank()) {
                SelectionContainer {
                    Text(
                        text = detailedText,
                        style = MaterialTheme.typography.bodyMedium,
                        maxLines = if (expanded) Int.MAX_VALUE else 5,
                        overflow = TextOverflow.Ellipsis
                    )
                }
                // Toggle is offered only for long or multi-change entries
                if (detailedText.length > 220 || entry.changes.size > 1) {
                    // Example: one change of 150 characters gives no toggle. Two short changes, or
                    // one change over 220 characters, give a toggle that switches between 5 lines
                    // and unlimited lines.
                    TextButton(onClick = { expanded = !expanded }) {
                        Text(if (expanded) "Свернуть" else "Показать изменения")
                    }
                }
            }
        }
    }
}

/**
 * Builds the edit, calendar and delete buttons for one hearing, to be placed in a FlowRow. The
 * calendar button is shown only when the hearing has a date.
 */
@Composable
internal fun HearingActions(
    vm: TalsanorViewModel,
    record: CaseRecord,
    hearing: HearingRecord,
    deleteTarget: MutableState<String?>
) {
    // Click handlers are remembered and only rebuilt when their captured values change.
    TextButton(
        onClick = remember(vm, record, hearing) {
            { vm.navigate("hearing-edit/${record.id}/${hearing.id}") }
        },
    ) { Text("Редактировать") }
    if (hearing.schedule.localDate != null) {
        TextButton(
            onClick = remember(vm, hearing) {
                { vm.openCalendar(hearing.schedule.localDate) }
            },
        ) { Text("Календарь") }
    }
    // The "hearing/<id>" form is what confirmDelete parses to find the hearing and what
    // DeleteTitle treats as a single record.
    TextButton(
        onClick = remember(deleteTarget, hearing) {
            { deleteTarget.value = "hearing/${hearing.id}" }
        },
    ) { Text("Удалить") }
}
