package ru.talsanor.cases.ui

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import kotlinx.coroutines.CoroutineScope
import ru.talsanor.cases.domain.AppSnapshot
import ru.talsanor.cases.domain.CaseEventRecord
import ru.talsanor.cases.domain.CaseRecord
import ru.talsanor.cases.domain.FieldScope
import ru.talsanor.cases.domain.HearingRecord

// Case details screen: the notes items of the list, the buttons and text of the
// pending-changes dialog and the delete confirmation.
internal val notesTitle = "Заметки и дополнительные сведения"
internal val reviewChangesLabel = "Перейти к изменениям в источнике"
internal val reviewDismissLabel = "Понятно"
internal val deleteLabel = "Удалить"

internal fun selectHearingFilter(hearingFilter: MutableState<String>, key: String) {
    hearingFilter.value = key
}

internal fun LazyListScope.caseDetailItems(
    snapshot: AppSnapshot,
    record: CaseRecord,
    showNotes: MutableState<Boolean>
) {
    item {
        // Counter shows custom case values plus alternative case numbers
        val notesCount = snapshot.valuesFor(FieldScope.CASE, record.id).size + record.numberAliases.size
        CaseDisclosure(notesTitle, notesCount, showNotes.value, { showNotes.value = !showNotes.value }, "case_notes_toggle")
    }
    item { ReadCustomValues(snapshot, FieldScope.CASE, record.id) }
}

@Composable
internal fun ReviewChangesConfirmButton(
    reviewDialog: MutableState<Boolean>,
    showChanges: MutableState<Boolean>,
    scrollScope: CoroutineScope,
    listState: LazyListState
) {
    TextButton(
        {
            // Close the dialog first, then open the changes section and scroll to it.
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
    // Disabled while a save is running, so a second delete cannot start before the first finishes.
    TextButton({ confirmDelete(vm, state, hearings, events, deleteTarget, record) }, enabled = !state.saving) {
        Text(deleteLabel)
    }
}

@Composable
internal fun DeleteTitle(deleteTarget: MutableState<String?>) {
    // Any target other than "case" ("hearing/<id>" or "event/<id>") gets the generic record
    // wording.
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
    // Read the target before clearing it. Clearing closes the dialog even when nothing is deleted,
    // for example for an unknown prefix or an id no longer in the lists.
    val target = deleteTarget.value
    deleteTarget.value = null
    if (target == "case") {
        // Deleting the case goes to "home" rather than to the case route, since that case is being
        // removed.
        vm.saveThen("home", state.workspaceKey) { repository -> repository.deleteCase(record) }
    } else if (target != null && target.startsWith("hearing/")) {
        // substringAfter takes everything after the first slash, so "hearing/42" gives "42". A
        // stale id finds no hearing and nothing is saved.
        val hearing = hearings.firstOrNull { it.id == target.substringAfter('/') }
        if (hearing != null) {
            vm.saveThen("case/${record.id}", state.workspaceKey) { repository -> repository.deleteHearing(hearing) }
        }
    } else if (target != null && target.startsWith("event/")) {
        val event = events.firstOrNull { it.id == target.substringAfter('/') }
        if (event != null) {
            vm.saveThen("case/${record.id}", state.workspaceKey) { repository -> repository.deleteEvent(event) }
        }
    }
}
