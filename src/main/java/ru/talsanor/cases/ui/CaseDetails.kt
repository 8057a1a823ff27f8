package ru.talsanor.cases.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalUriHandler
import java.time.Instant
import java.util.Locale
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import ru.talsanor.cases.domain.CaseRecord
import ru.talsanor.cases.domain.HearingStatus
import ru.talsanor.cases.domain.ScheduleRules
import ru.talsanor.cases.domain.scheduleClarification

@Composable
fun CaseDetails(record: CaseRecord, state: ScreenState, vm: TalsanorViewModel, initialSection: String? = null) {
    val snapshot = state.snapshot
    val currentTab by vm.tab.collectAsState(); val trail by vm.caseTrail.collectAsState()
    val menu = remember { mutableStateOf(false) }
    val deleteConfirm = rememberSaveable { mutableStateOf<String?>(null) }
    // Keyed only by case, so switching cases resets the page size to 20. The section toggles below
    // also reset when the workspace changes.
    val historyLimit = rememberSaveable(record.id) { mutableIntStateOf(20) }
    val chronologyLimit = rememberSaveable(record.id) { mutableIntStateOf(20) }
    val showParties = rememberSaveable(state.workspaceKey, record.id) { mutableStateOf(false) }; val showChanges = rememberSaveable(state.workspaceKey, record.id) { mutableStateOf(false) }; val showHearings = rememberSaveable(state.workspaceKey, record.id) { mutableStateOf(false) }; val showEvents = rememberSaveable(state.workspaceKey, record.id) { mutableStateOf(false) }; val showRelated = rememberSaveable(state.workspaceKey, record.id) { mutableStateOf(false) }; val showEnforcement = rememberSaveable(state.workspaceKey, record.id) { mutableStateOf(false) }; val showSource = rememberSaveable(state.workspaceKey, record.id) { mutableStateOf(false) }; val showHistory = rememberSaveable(state.workspaceKey, record.id) { mutableStateOf(false) }; val showNotes = rememberSaveable(state.workspaceKey, record.id) { mutableStateOf(false) }
    val hearingFilter = rememberSaveable(state.workspaceKey, record.id) { mutableStateOf("all") }
    val listState = rememberLazyListState(); val scrollScope = rememberCoroutineScope()
    // The clock is kept in state so each tick recomposes the time-based filters.
    val now = remember { mutableStateOf(Instant.now()) }
    // Refresh the clock once a minute so past/future hearing filters stay current.
    LaunchedEffect(record.id) { while (isActive) { delay(60_000); now.value = Instant.now() } }
    val uriHandler = LocalUriHandler.current
    // A null or blank source URL falls back to a link built from the case number.
    val kadUrl = record.sourceUrl.takeUnless { it.isNullOrBlank() } ?: kadNumberUrl(record.number)
    // Undated hearings sort after dated ones because "9999" and "99:99" compare above any real
    // date or time string. Deleted rows and rows owned by another owner are dropped.
    val hearings = snapshot.hearingsFor(record.id).filterNot { it.deleted || it.ownerId != snapshot.ownerId }.sortedWith(compareBy({ it.schedule.localDate ?: "9999" }, { it.schedule.localTime ?: "99:99" }))
    // Unlike hearings, null dates or times here sort first, since compareBy places null before any
    // value.
    val events = snapshot.eventsFor(record.id).filterNot { it.deleted || it.ownerId != snapshot.ownerId }.sortedWith(compareBy({ it.schedule.localDate }, { it.schedule.localTime }))
    val records = snapshot.history.filter { it.caseId == record.id && it.ownerId == snapshot.ownerId }.sortedByDescending { it.atMillis }
    val sourceEvents = state.sync.sourceEvents[record.id].orEmpty()
    val sourceFacts = state.sync.sourceFacts[record.id].orEmpty(); val sourceProgress = state.sync.courtUpdates[record.id]
    val sourceChangesCount = pendingReviewCount(state.sync, record.id); val nextHearing = summarizeNextHearing(hearings, record.id, snapshot.ownerId, now.value)
    val durableRoles = setOf("plaintiffs","defendants","administrative_plaintiffs","administrative_defendants","accused","criminal_defendants")
    // Roles without entries are dropped, as are the main party roles.
    val extraRoles = record.partyRoles.filterKeys { it !in durableRoles }.filterValues { it.isNotEmpty() }
    // Source facts whose title names a participant other than the main parties.
    val participantKeywords = listOf("представител","треть","иные лица","заинтересован","прокурор","потерпев","подсудим","заявител","свидетел","защитник","эксперт","переводчик","специалист","осужден","должник","взыскател")
    // Keywords are word stems, so substring matching covers their inflected forms. The title is
    // lowercased with the Russian locale before matching.
    val participantEvents = sourceFacts.filter { pair -> participantKeywords.any { pair.first.lowercase(Locale.forLanguageTag("ru-RU")).contains(it) } }
    val conflicts = state.sync.conflicts.filter { it.caseId == record.id || it.entityId == record.id }
    val proposals = state.sync.proposals.filter { it.caseId == record.id }; val matches = state.sync.matches.filter { it.caseId == record.id }
    val reviews = state.sync.caseReviews.filter { it.caseId == record.id }; val guestReviews = state.sync.guestReviews.filter { it.caseId == record.id }
    val relatedCount = snapshot.relatedCasesFor(record.id).size; val enforcementCount = snapshot.enforcements.count { !it.deleted && it.ownerId == snapshot.ownerId && it.caseId == record.id }
    // "future" needs a planned hearing whose schedule resolves to an instant not before now, so
    // unresolvable schedules are left out. "past" takes held or cancelled hearings at any time,
    // plus any hearing already before now. Unknown filter values show everything.
    val filteredHearings = hearings.filter { hearing -> when(hearingFilter.value) { "future" -> hearing.status == HearingStatus.PLANNED && ScheduleRules.instant(hearing.schedule)?.let { !it.isBefore(now.value) } == true; "past" -> hearing.status in setOf(HearingStatus.HELD, HearingStatus.CANCELLED) || ScheduleRules.instant(hearing.schedule)?.let { it.isBefore(now.value) } == true; "clarify" -> hearing.status == HearingStatus.PLANNED && scheduleClarification(hearing.schedule) != null; else -> true } }
    // These request ids survive recreation, so a request already prompted is not offered again
    // after rotation.
    var observedSourceRequest by rememberSaveable(state.workspaceKey, record.id) { mutableStateOf<String?>(null) }
    var finishedSourceRequest by rememberSaveable(state.workspaceKey, record.id) { mutableStateOf<String?>(null) }
    var autoReviewRequestId by rememberSaveable(state.workspaceKey, record.id) { mutableStateOf<String?>(null) }
    val reviewPrompt = rememberSaveable(state.workspaceKey, record.id) { mutableStateOf(false) }
    // Opening with the "enforcements" section expands it and scrolls to its header.
    LaunchedEffect(initialSection, record.id) { if (initialSection == "enforcements") { showEnforcement.value = true; scrollToSection(listState, "case-enforcement-header") } }
    // A court refresh counts as finished once the request seen active is no longer active.
    LaunchedEffect(sourceProgress?.requestId, sourceProgress?.active) { when { sourceProgress?.active == true -> observedSourceRequest = sourceProgress.requestId; sourceProgress != null && observedSourceRequest == sourceProgress.requestId -> finishedSourceRequest = sourceProgress.requestId } }
    // Offer the review dialog once per finished request while changes are pending.
    LaunchedEffect(finishedSourceRequest, sourceChangesCount) { when { sourceChangesCount == 0 -> reviewPrompt.value = false; finishedSourceRequest != null && autoReviewRequestId != finishedSourceRequest -> { autoReviewRequestId = finishedSourceRequest; reviewPrompt.value = true } } }
    // Court details load only for cases with a source URL, and reload when the URL or workspace
    // changes.
    LaunchedEffect(record.id, record.sourceUrl, state.workspaceKey) { if (record.sourceUrl != null) vm.loadCourtDetails(record.id, state.workspaceKey) }
    // Back moves through the case trail instead of leaving the screen directly.
    BackHandler { vm.goBackCaseTrail() }
    Scaffold(topBar = { CaseDetailsTopBar(vm, state, trail, currentTab, record, menu, deleteConfirm) }) { pad ->
        CaseDetailsContent(listState, state, record, sourceFacts, nextHearing, vm, showHearings, scrollScope, sourceChangesCount, showChanges, events, snapshot, uriHandler, kadUrl, sourceProgress, extraRoles, participantEvents, showParties, relatedCount, showRelated, enforcementCount, showEnforcement, conflicts, proposals, matches, guestReviews, reviews, hearings, hearingFilter, filteredHearings, deleteConfirm, showEvents, sourceEvents, showSource, chronologyLimit, records, showHistory, historyLimit, showNotes, now, pad)
    }
    // The review prompt stays hidden while a delete confirmation is open and once nothing is
    // pending. It returns if the flag is still set after the delete dialog closes.
    if (reviewPrompt.value && sourceChangesCount > 0 && deleteConfirm.value == null) AlertDialog(onDismissRequest={reviewPrompt.value=false}, confirmButton={CaseDetailsReviewConfirmButton(reviewPrompt, showChanges, scrollScope, listState)}, dismissButton={CaseDetailsReviewDismissButton(reviewPrompt)}, title={CaseDetailsReviewTitle()}, text={CaseDetailsReviewText(sourceChangesCount)})
    if (deleteConfirm.value != null) AlertDialog(onDismissRequest={deleteConfirm.value=null}, confirmButton={CaseDetailsDialogConfirmButton(deleteConfirm, vm, state, record, hearings, events)}, dismissButton={CaseDetailsDeleteDialogDismiss(deleteConfirm)}, title={CaseDetailsDeleteDialogTitle(deleteConfirm)}, text={CaseDetailsDeleteDialogText(deleteConfirm)})
}
