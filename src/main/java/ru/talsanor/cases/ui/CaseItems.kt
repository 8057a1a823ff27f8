/*
 * Builds the Compose items for a case's details list: hearing and event cards, review cards for
 * sync conflicts and court-site changes, collapsible section headers, the enforcement section,
 * court-site source items and fixed notes. Each item reads the AppSnapshot and ScreenState passed
 * to it and sends actions to TalsanorViewModel, either as a navigate route such as
 * "event-edit/<caseId>/<eventId>" or as a save through saveThen keyed "case/<id>" with
 * state.workspaceKey. Hearing and event deletes write a "kind/id" string into a caller-owned
 * deleteTarget, while enforcementItem keeps its own target and confirmation dialog. Action
 * controls turn off while state.sync.running or state.saving is true. Callbacks are wrapped in
 * remember, keyed on the objects they capture.
 */
package ru.talsanor.cases.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import ru.talsanor.cases.domain.AppSnapshot
import ru.talsanor.cases.domain.CaseEventRecord
import ru.talsanor.cases.domain.CaseRecord
import ru.talsanor.cases.domain.FieldScope
import ru.talsanor.cases.domain.GuestCourtReview
import ru.talsanor.cases.domain.HearingRecord
import ru.talsanor.cases.domain.displaySchedule
import ru.talsanor.cases.domain.enforcementsFor
import ru.talsanor.cases.domain.newId
import ru.talsanor.cases.domain.scheduleClarification

// Items of the case details list, and the review cards the changes page shares with it.

/**
 * Card for one hearing; caseRecord and deleteTarget only feed the action buttons.
 */
@Composable
internal fun hearingItem(
    hearing: HearingRecord,
    snapshot: AppSnapshot,
    state: ScreenState,
    caseRecord: CaseRecord,
    vm: TalsanorViewModel,
    deleteTarget: MutableState<String?>,
) {
    // The "hearing_<id>" test tag lets UI tests find the card for one hearing.
    Card(Modifier.fillMaxWidth().testTag("hearing_${hearing.id}")) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(7.dp),
        ) {
            // The formatted schedule is the card title and is shown even when the optional
            // clarification and text fields are absent.
            Text(displaySchedule(hearing.schedule), style = MaterialTheme.typography.titleMedium)
            // The clarification line appears only when scheduleClarification returns non-null.
            scheduleClarification(hearing.schedule)?.let {
                Text(
                    it,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
            // The status label comes from the hearing's status and is drawn in the primary colour
            // so it stands out from the plain text below it.
            Text(hearing.status.label, color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.labelLarge)
            // Sync state is looked up by record id, so eventItem reuses the same helper with
            // event.id.
            RecordSyncLabel(state, hearing.id)
            // Blank text fields are skipped, so a sparse hearing shows no empty labels or rows.
            if (hearing.court.isNotBlank()) Text(hearing.court)
            if (hearing.instance.isNotBlank()) Text(hearing.instance, style = MaterialTheme.typography.bodyMedium)
            if (hearing.place.isNotBlank()) ValueBlock("Место", hearing.place)
            if (hearing.resultText.isNotBlank()) ValueBlock("Результат", hearing.resultText)
            if (hearing.notes.isNotBlank()) ValueBlock("Примечания", hearing.notes)
            // Custom values are read in the HEARING scope for this hearing's id, so values
            // belonging to other records or scopes do not appear here.
            ReadCustomValues(snapshot, FieldScope.HEARING, hearing.id)
            // Automation controls appear only for hearings that have an entry in
            // state.sync.hearingAutomation.
            state.sync.hearingAutomation[hearing.id]?.let { ui ->
                val running = state.sync.running
                // Keyed on vm, ui and state, so the handler is recreated only when one of them
                // changes.
                val onAction = remember(vm, ui, state) { HearingLockToggle(vm, ui, state) }
                // running is passed through so every lock switch is disabled for the whole sync,
                // and onAction is called with the field and its new checked value.
                HearingAutomation(ui, running, onAction)
            }
            // FlowRow lets the action buttons wrap onto further lines on narrow screens.
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // caseRecord and deleteTarget reach HearingActions here, so its buttons can use
                // the case and mark this hearing for deletion.
                HearingActions(vm, caseRecord, hearing, deleteTarget)
            }
        }
    }
}

// Fields the court site fills for this hearing; a locked field keeps its saved value.
@Composable
internal fun HearingAutomation(
    ui: HearingAutomationUi,
    running: Boolean,
    onToggle: (AutomationFieldUi, Boolean) -> Unit,
) {
    // Fields are drawn in the order of ui.fields, and an empty list gives an empty column with no
    // rows.
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        ui.fields.forEach { field ->
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                // weight(1f) gives the text column all the width left over, which keeps the switch
                // at the row's end even when labels are long.
                Column(Modifier.weight(1f)) {
                    Text(field.label, style = MaterialTheme.typography.labelLarge)
                    // The current value line is shown only when it has text; the label is always
                    // shown.
                    if (field.value.isNotBlank()) Text(field.value, style = MaterialTheme.typography.bodySmall)
                }
                // Switches wait while a sync runs, so a lock is not sent against an older revision.
                Switch(
                    checked = field.locked,
                    onCheckedChange = { onToggle(field, it) },
                    enabled = !running,
                    modifier = Modifier
                        .testTag("hearing_lock_${ui.hearingId}_${field.path}")
                        .semantics { contentDescription = field.label },
                )
            }
        }
    }
}

/**
 * Card for one case event showing title, schedule, status, sync state and notes, followed by edit,
 * calendar and delete buttons. Unlike hearingItem it shows no custom values and no automation
 * switches.
 */
@Composable
internal fun eventItem(
    event: CaseEventRecord,
    state: ScreenState,
    caseRecord: CaseRecord,
    vm: TalsanorViewModel,
    deleteTarget: MutableState<String?>,
) {
    // The "event_<id>" test tag identifies this event's card.
    Card(Modifier.fillMaxWidth().testTag("event_${event.id}")) {
        Column(Modifier.fillMaxWidth().padding(14.dp), verticalArrangement = Arrangement.spacedBy(7.dp)) {
            Text(event.title, style = MaterialTheme.typography.titleMedium)
            Text(displaySchedule(event.schedule), style = MaterialTheme.typography.bodyLarge)
            Text(event.status.label, color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.labelLarge)
            RecordSyncLabel(state, event.id)
            if (event.notes.isNotBlank()) ValueBlock("Примечания", event.notes)
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Edit opens the route "event-edit/<caseId>/<eventId>", so the edit screen gets
                // both the case id and the event id.
                TextButton(
                    onClick = remember(vm, caseRecord, event) {
                        { vm.navigate("event-edit/${caseRecord.id}/${event.id}") }
                    },
                ) { Text("Редактировать") }
                // The calendar button appears only when the schedule has a local date.
                event.schedule.localDate?.let {
                    // The click handler reads event.schedule.localDate again when pressed. Because
                    // it is keyed on vm and event, the handler changes when the event object
                    // changes.
                    TextButton(
                        onClick = remember(vm, event) {
                            { vm.openCalendar(event.schedule.localDate) }
                        },
                    ) { Text("Календарь") }
                }
                // Only marks "event/<id>" as the pending delete target; no deletion happens here.
                TextButton(
                    onClick = remember(deleteTarget, event) {
                        { deleteTarget.value = "event/${event.id}" }
                    },
                ) { Text("Удалить") }
            }
        }
    }
}

// The review cards below are disabled while a sync runs.
@Composable
internal fun syncConflictItem(conflict: SyncConflictUi, snapshot: AppSnapshot, state: ScreenState, vm: TalsanorViewModel) {
    // workspaceKey is read from state when invoked, not when constructed.
    val resolve = remember(vm, conflict, state) {
        { keepLocal: Boolean ->
            vm.resolveConflict(conflict, keepLocal, state.workspaceKey)
        }
    }
    // The case is matched by id among the loaded cases. If none matches, the case title line is
    // skipped but the conflict is still shown.
    val case = snapshot.cases.firstOrNull { it.id == conflict.caseId }
    Card(
        modifier = Modifier.fillMaxWidth().testTag("sync_conflict_${conflict.operationId}"),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceVariant),
    ) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(conflict.title, style = MaterialTheme.typography.titleMedium)
            case?.let { Text(it.title, style = MaterialTheme.typography.bodyLarge) }
            if (conflict.message.isNotBlank()) Text(conflict.message, style = MaterialTheme.typography.bodyMedium)
            conflict.fields.forEach { field ->
                Text(field.label, style = MaterialTheme.typography.labelLarge)
                // A blank value on either side is shown as the "not filled" text, so an empty
                // field still appears as a visible difference.
                Text("На телефоне: ${field.localValue.ifBlank { "Не заполнено" }}")
                Text("В кабинете: ${field.serverValue.ifBlank { "Не заполнено" }}")
            }
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // resolve(true) keeps the phone's value and resolve(false) accepts the server's.
                // Only the server option is always offered; the local one depends on
                // conflict.canKeepLocal.
                if (conflict.canKeepLocal) OutlinedButton(
                    onClick = { resolve(true) },
                    enabled = !state.sync.running,
                    modifier = Modifier.testTag("conflict_keep_local_${conflict.operationId}"),
                ) { Text("Оставить с телефона") }
                OutlinedButton(
                    onClick = { resolve(false) },
                    enabled = !state.sync.running,
                    modifier = Modifier.testTag("conflict_keep_server_${conflict.operationId}"),
                ) { Text("Принять из кабинета") }
            }
        }
    }
}

@Composable
internal fun sourceProposalItem(proposal: SourceProposalUi, snapshot: AppSnapshot, state: ScreenState, vm: TalsanorViewModel) {
    // workspaceKey is read from state when invoked, not when constructed.
    val decide = remember(vm, proposal, state) {
        { action: ProposalChoice ->
            vm.decideProposal(proposal, action, state.workspaceKey)
        }
    }
    // The case lookup works as in syncConflictItem; a missing case hides the title and number
    // lines.
    val case = snapshot.cases.firstOrNull { it.id == proposal.caseId }
    // Buttons are enabled only when no sync is running and no decision for this proposal is
    // already waiting. For example, after ACCEPT is chosen and pendingAction is true, KEEP cannot
    // be pressed until that decision is settled.
    val enabled = !state.sync.running && !proposal.pendingAction
    Card(
        modifier = Modifier.fillMaxWidth().testTag("source_proposal_${proposal.id}"),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceVariant),
    ) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(proposal.heading, style = MaterialTheme.typography.titleMedium)
            case?.let { Text(it.title, style = MaterialTheme.typography.bodyLarge); if (it.number.isNotBlank()) Text(it.number) }
            proposal.receivedAtText?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
            proposal.fields.forEach { field ->
                Text(field.label, style = MaterialTheme.typography.labelLarge)
                Text("Было: ${field.acceptedValue.ifBlank { "Не заполнено" }}")
                Text("Стало: ${field.proposedValue.ifBlank { "Не заполнено" }}")
            }
            // This notice appears only while pendingAction is true, which is also the case that
            // disables the buttons.
            if (proposal.pendingAction) Information("Решение сохранено на телефоне и ожидает подтверждения кабинета.")
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // The arguments are positional: onClick, modifier, then enabled. The order matters
                // because OutlinedButton's parameters follow that sequence.
                OutlinedButton({ decide(ProposalChoice.ACCEPT) }, Modifier.testTag("proposal_accept_${proposal.id}"), enabled) { Text("Применить изменения") }
                OutlinedButton({ decide(ProposalChoice.KEEP) }, Modifier.testTag("proposal_keep_${proposal.id}"), enabled) { Text("Оставить без изменений") }
                // A deferred proposal cannot be deferred again.
                if (!proposal.deferred) TextButton({ decide(ProposalChoice.DEFER) }, Modifier.testTag("proposal_defer_${proposal.id}"), enabled) { Text("Отложить") }
            }
        }
    }
}

@Composable
internal fun sourceMatchItem(match: SourceMatchUi, snapshot: AppSnapshot, state: ScreenState, vm: TalsanorViewModel) {
    // The resolver is remembered on vm, match and state, and the card is busy exactly while a sync
    // runs.
    SourceMatchCard(match, snapshot, state.sync.running, remember(vm, match, state) { SourceMatchResolver(vm, match, state) })
}

@Composable
internal fun guestReviewItem(review: GuestCourtReview, snapshot: AppSnapshot, state: ScreenState, vm: TalsanorViewModel) {
    // Works like sourceMatchItem: the decider is remembered on vm, review and state, and the card
    // is busy while a sync runs.
    GuestCourtReviewCard(review, snapshot, state.sync.running, remember(vm, review, state) { GuestCourtReviewDecider(vm, review, state) })
}

// Without the case record (changes page, case not loaded) the card offers no court-site refresh.
@Composable
internal fun caseSourceReviewItem(
    item: SourceCaseReviewUi,
    snapshot: AppSnapshot,
    state: ScreenState,
    vm: TalsanorViewModel,
    record: CaseRecord?,
    sourceProgress: CourtUpdateUi?,
    onOpenCase: (() -> Unit)? = null,
) {
    // onRefresh exists only when a case record is given. The refresh error is taken from
    // sourceProgress, so both are null when there is no progress. onSynchronize reads
    // state.workspaceKey when it is clicked.
    SourceCaseReviewCard(
        item = item,
        snapshot = snapshot,
        busy = state.sync.running,
        onOpenCase = onOpenCase,
        onSynchronize = { vm.synchronize(state.workspaceKey) },
        onRefresh = record?.let { remember(vm, it, state) { CaseSourceRefresher(vm, it, state) } },
        sourceUpdate = sourceProgress,
        refreshError = sourceProgress?.error,
        onDecide = remember(vm, item, state) { CaseSourceDecider(vm, item, state) },
    )
}

@Composable
internal fun relatedCasesItem(snapshot: AppSnapshot, record: CaseRecord, state: ScreenState, vm: TalsanorViewModel) {
    // Unlike the review cards, this section is busy while state.saving is true rather than during
    // sync. Link and unlink both save under the key "case/<id>" of this case.
    RelatedCasesContent(
        snapshot = snapshot,
        caseId = record.id,
        busy = state.saving,
        onOpen = { vm.openRelatedCase(it, state.workspaceKey) },
        onLink = { other -> vm.saveThen("case/${record.id}", state.workspaceKey) { it.saveCaseLink(record, other) } },
        onUnlink = { link -> vm.saveThen("case/${record.id}", state.workspaceKey) { it.deleteCaseLink(link) } },
    )
}

// A link counts once whether this case is its source or its target.
@Composable
internal fun linkedCasesItem(linked: Int, showRelated: MutableState<Boolean>, snapshot: AppSnapshot) {
    // The summary depends on any warning in snapshot.caseLinkWarnings. That list is not filtered
    // by case here, so a warning about another case's link also shows it.
    CaseDisclosure(
        title = "Связанные дела",
        count = linked,
        expanded = showRelated.value,
        onToggle = { showRelated.value = !showRelated.value },
        tag = "case_related_toggle",
        summary = if (snapshot.caseLinkWarnings.isEmpty()) null else "Часть связей требует проверки",
    )
}

@Composable
internal fun enforcementHeaderItem(enforcements: Int, showEnforcement: MutableState<Boolean>) {
    // This header passes no summary, so only the title, count and toggle appear.
    CaseDisclosure(
        title = "Исполнительные производства",
        count = enforcements,
        expanded = showEnforcement.value,
        onToggle = { showEnforcement.value = !showEnforcement.value },
        tag = "case_enforcement_toggle",
    )
}

@Composable
internal fun changesHeaderItem(pendingChanges: Int, showChanges: MutableState<Boolean>) {
    // The summary is shown only for a count above zero. A count of 0 gives a header with no
    // summary line.
    CaseDisclosure(
        title = "Изменения требуют решения",
        count = pendingChanges,
        expanded = showChanges.value,
        onToggle = { showChanges.value = !showChanges.value },
        tag = "case_changes_toggle",
        summary = if (pendingChanges > 0) "Проверьте изменения суда и синхронизации" else null,
    )
}

// Enforcement proceedings of the case with their payments. Deleting asks first.
@Composable
internal fun enforcementItem(snapshot: AppSnapshot, record: CaseRecord, vm: TalsanorViewModel, state: ScreenState) {
    // "enforcement/<id>" or "payment/<id>" waiting for the delete confirmation, as on the case page.
    var deleteTarget by rememberSaveable(record.id) { mutableStateOf<String?>(null) }
    // Only enforcements returned for this case's id are listed, each followed by its add-payment
    // and delete buttons and its payments.
    Column(Modifier.fillMaxWidth().testTag("case_enforcement_content"), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        snapshot.enforcementsFor(record.id).forEach { enforcement ->
            EnforcementCard(enforcement, snapshot, onOpen = { vm.navigate("enforcement-edit/${record.id}/${enforcement.id}") }) {
                FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Each click generates a fresh id with newId() and opens the payment editor
                    // under the enforcement's id. The enforcement "add" button below works the
                    // same way.
                    TextButton({ vm.navigate("payment-edit/${enforcement.id}/${newId()}") }, Modifier.testTag("add_payment_${enforcement.id}")) { Text("Добавить выплату") }
                    // Delete only records the target and opens the dialog. It is disabled while a
                    // save is running, but the add and open actions are not.
                    TextButton({ deleteTarget = "enforcement/${enforcement.id}" }, enabled = !state.saving) { Text("Удалить") }
                }
                EnforcementPayments(
                    snapshot,
                    enforcement,
                    onOpen = { payment -> vm.navigate("payment-edit/${enforcement.id}/${payment.id}") },
                    onDelete = { payment -> deleteTarget = "payment/${payment.id}" },
                )
            }
        }
        // The add button stays below the list even when the case has no enforcements, so the
        // section is never empty.
        OutlinedButton(
            onClick = { vm.navigate("enforcement-edit/${record.id}/${newId()}") },
            modifier = Modifier.fillMaxWidth().testTag("add_enforcement"),
        ) { Text("Добавить производство") }
    }
    // The dialog shows only while the target is still live; the delete goes through saveThen.
    val enforcement = snapshot.enforcements.firstOrNull { "enforcement/${it.id}" == deleteTarget && !it.deleted }
    // Because deleteTarget carries a kind prefix, at most one of enforcement and payment can
    // match. A target that is already deleted or no longer exists matches neither.
    val payment = snapshot.enforcementPayments.firstOrNull { "payment/${it.id}" == deleteTarget && !it.deleted }
    // When neither record matches, no dialog is shown and deleteTarget keeps its old value until
    // the next delete click replaces it.
    if (enforcement != null || payment != null) {
        AlertDialog(
            onDismissRequest = { deleteTarget = null },
            text = { Text("Эта запись исчезнет из карточки. История изменения сохранится.") },
            confirmButton = {
                TextButton({
                    // The target is cleared before the save starts, so the dialog closes at once
                    // and does not reopen while the deletion is being saved.
                    deleteTarget = null
                    vm.saveThen("case/${record.id}", state.workspaceKey) {
                        // The enforcement is checked first, and the payment is deleted only when
                        // no enforcement matched.
                        if (enforcement != null) it.deleteEnforcement(enforcement) else if (payment != null) it.deleteEnforcementPayment(payment)
                    }
                }) { Text("Удалить") }
            },
            dismissButton = { TextButton({ deleteTarget = null }) { Text("Отмена") } },
        )
    }
}

// Source parties and facts are (label, value) pairs.
@Composable
internal fun sourcePartyItem(party: IndexedValue<Pair<String, String>>) {
    // first is used as the label and second as the value.
    ValueBlock(party.value.first, party.value.second)
}

@Composable
internal fun sourceFactItem(fact: IndexedValue<Pair<String, String>>) {
    // Same mapping as sourcePartyItem: the pair's first element is the label and its second is the
    // value.
    ValueBlock(fact.value.first, fact.value.second)
}

@Composable
internal fun sourceEventItem(event: SourceEventUi) {
    // Date and title are always shown. Notes appear only when not blank, and each fact gets its
    // own "label: value" line.
    Card(
        Modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceVariant),
    ) {
        Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(event.dateText, style = MaterialTheme.typography.labelLarge)
            Text(event.title, style = MaterialTheme.typography.titleSmall)
            if (event.notes.isNotBlank()) Text(event.notes, style = MaterialTheme.typography.bodyMedium)
            // Each fact pair is destructured into label and value and joined with a colon.
            event.facts.forEach { (label, value) -> Text("$label: $value", style = MaterialTheme.typography.bodySmall) }
        }
    }
}

@Composable
private fun Note(text: String) {
    // Every fixed message below uses this one muted body style, so changing it restyles all of
    // them together.
    Text(text, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
}

@Composable
internal fun EmptyHearingsNote() = Note("Заседаний пока нет.")

@Composable
internal fun NoVisibleHearingsNote() = Note("Под выбранный фильтр заседания не подходят.")

@Composable
internal fun EmptyEventsNote() = Note("Событий пока нет.")

@Composable
internal fun EmptyHistoryNote() = Note("История пока пуста.")

@Composable
internal fun SourcePartiesNote() = Note("Участники по сведениям сайта суда.")

@Composable
internal fun SourceFactsNote() = Note("Сведения сайта суда в том виде, как они получены.")

/**
 * The text matches the summary linkedCasesItem shows when snapshot.caseLinkWarnings is not empty.
 */
@Composable
internal fun RelatedWarningsNote() = Note("Часть связей требует проверки")

@Composable
internal fun NoChangesNote() = Note("Изменений, требующих решения, нет.")

/**
 * This footer note is fixed text and is shown as given, without reading any state.
 */
@Composable
internal fun SourceFooterNote() = Note("Сохранённые даты меняются только по вашему решению или в режиме автоматического заполнения.")
