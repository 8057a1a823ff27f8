package ru.talsanor.cases.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.UriHandler
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import java.time.LocalDateTime
import kotlinx.coroutines.CoroutineScope
import ru.talsanor.cases.domain.AppSnapshot
import ru.talsanor.cases.domain.CaseRecord
import ru.talsanor.cases.domain.WorkStatus

@Composable
private fun ColumnScope.archiveMenuItems(
    vm: TalsanorViewModel,
    record: CaseRecord,
    state: ScreenState,
    deleteTarget: MutableState<String>,
    menu: MutableState<Boolean>
) {
    // The label depends on whether the case is completed, but both labels run the same
    // SaveCaseAction, keyed per case as "case/<id>" within the workspace. The menu is hidden
    // before the save is started.
    DropdownMenuItem(
        text = { Text(if (record.workStatus == WorkStatus.COMPLETED) "Вернуть в работу" else "В архив") },
        onClick = {
            setMenuVisible(menu, false)
            vm.saveThen("case/${record.id}", state.workspaceKey, SaveCaseAction(record))
        }
    )
    // Nothing is deleted here. The item only closes the menu and sets the delete target to "case",
    // and the deletion is left to whatever reads that target.
    DropdownMenuItem(
        text = { Text("Удалить") },
        onClick = {
            setMenuVisible(menu, false)
            setDeleteTarget(deleteTarget, "case")
        }
    )
}

// Screen body: the case details list, centred and limited in width.
@Composable
private fun caseDetailsContent(
    listState: LazyListState,
    state: ScreenState,
    record: CaseRecord,
    sourceFacts: List<SourceFact>,
    nextHearing: NextHearingSummary?,
    vm: TalsanorViewModel,
    showHearings: MutableState<Boolean>,
    scrollScope: CoroutineScope,
    pendingChanges: Int,
    showChanges: MutableState<Boolean>,
    events: List<CaseEvent>,
    snapshot: AppSnapshot,
    uriHandler: UriHandler,
    sourceUrl: String,
    courtProgress: CourtUpdateUi?,
    extraParties: Map<String, String>,
    sourceParties: List<SourcePartyFact>,
    showParties: MutableState<Boolean>,
    linkedCases: Int,
    showRelated: MutableState<Boolean>,
    enforcementRecords: Int,
    showEnforcement: MutableState<Boolean>,
    editConflicts: List<EditPropagator.Conflict>,
    proposals: List<FileProposal>,
    matches: List<EvidenceMatch>,
    guestReviews: List<GuestAiReviewOption>,
    caseReviews: List<CaseAiReviewOption>,
    hearings: List<Hearing>,
    hearingFilter: MutableState<HearingListFilter>,
    visibleHearings: List<Hearing>,
    deleteTarget: MutableState<String>,
    showEvents: MutableState<Boolean>,
    sourceEvents: List<CaseEvent>,
    showSource: MutableState<Boolean>,
    chronologyLimit: MutableIntState,
    history: List<AuditEntry>,
    showHistory: MutableState<Boolean>,
    historyLimit: MutableIntState,
    showNotes: MutableState<Boolean>,
    now: MutableState<LocalDateTime?>,
    padding: PaddingValues,
) {
    // The scaffold padding goes on the outer Box, so the centring happens inside the padded area.
    Box(Modifier.fillMaxSize().padding(padding), contentAlignment = Alignment.TopCenter) {
        // widthIn comes before fillMaxSize, so the fill stops at 840dp. On a 1200dp-wide window
        // the list is 840dp wide with 180dp free on each side, and narrower windows get the full
        // width. The test tag lets UI tests find this list.
        LazyColumn(
            modifier = Modifier.widthIn(max = 840.dp).fillMaxSize().testTag("case_details_list"),
            state = listState,
            contentPadding = PaddingValues(20.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // The listState given to LazyColumn is the same one handed to the builder, so anything
            // the builder does with it acts on this list.
            buildCaseDetailsList(
                state, pendingChanges, sourceFacts, record, sourceUrl, extraParties, sourceParties, snapshot,
                editConflicts, proposals, matches, guestReviews, caseReviews, hearings, visibleHearings,
                events, sourceEvents, history, nextHearing, vm, showHearings, scrollScope,
                listState, showChanges, now, uriHandler, courtProgress,
                showParties, linkedCases, showRelated, enforcementRecords, showEnforcement,
                hearingFilter, deleteTarget, showEvents, showSource,
                chronologyLimit, showHistory, historyLimit, showNotes
            )
        }
    }
}
