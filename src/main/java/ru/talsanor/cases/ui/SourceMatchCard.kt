/*
 * Renders the case screen's review prompts for court-site data: a notice showing how many items
 * await review, and a card where the user decides what to do with one incoming hearing report.
 * pendingReviewCount tallies outstanding items from the sync state, optionally for one case, and
 * that number is meant to feed CasePendingReviewNotice. SourceMatchCard keeps a candidate choice
 * and a chosen action, and opens a confirmation dialog for that action. Only after confirmation
 * does it call onDecide, passing the action name and, for a match, the selected candidate.
 */
package ru.talsanor.cases.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import java.util.Locale
import ru.talsanor.cases.domain.AppSnapshot
import ru.talsanor.cases.domain.displaySchedule

/**
 * Sums five lists of the sync state; a null caseId counts every entry. Guest reviews count
 * regardless of pendingAction, while matches, proposals and case reviews are skipped once
 * pendingAction is set. For example, two matches for case "c1", one of them pending, add 1 for
 * "c1". A conflict also counts when its entityId equals caseId, even if its own caseId differs.
 */
internal fun pendingReviewCount(sync: SyncUiState, caseId: String? = null): Int =
    sync.guestReviews.count { caseId == null || it.caseId == caseId } +
        sync.matches.count { !it.pendingAction && (caseId == null || it.caseId == caseId) } +
        sync.proposals.count { !it.pendingAction && (caseId == null || it.caseId == caseId) } +
        sync.caseReviews.count { !it.pendingAction && (caseId == null || it.caseId == caseId) } +
        sync.conflicts.count { (caseId == null || it.caseId == caseId) || it.entityId == caseId }

/**
 * Lowercases with Locale.ROOT so that "HELD" and "held" map to the same label. Both "unknown" and
 * the empty string get the "not clarified" label. Any other value is shown exactly as received, in
 * its original case.
 */
private fun sourceStatus(status: String): String = when (status.lowercase(Locale.ROOT)) {
    "planned" -> "Назначено"
    "held" -> "Состоялось"
    "cancelled" -> "Отменено"
    "unknown", "" -> "Статус не уточнён"
    else -> status
}

@Composable
fun CasePendingReviewNotice(count: Int, onOpen: () -> Unit) {
    // A zero or negative count renders nothing at all, so callers can pass the count from
    // pendingReviewCount without checking it first.
    if (count <= 0) return
    Card(
        modifier = Modifier.fillMaxWidth().testTag("case_pending_changes"),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.primaryContainer),
    ) {
        Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text("Изменения требуют проверки · $count", style = MaterialTheme.typography.titleSmall)
            Text("Сайт суда сообщил новые сведения. Сохранённые даты остаются прежними до вашего решения.",
                style = MaterialTheme.typography.bodyMedium)
            Button(onOpen, modifier = Modifier.fillMaxWidth().testTag("case_open_changes")) {
                Text("Открыть изменения дела")
            }
        }
    }
}

/**
 * Shows one incoming court report beside the case's saved hearings. The user can match the report
 * to a candidate, add it as a new hearing or ignore it, and each choice first opens a confirmation
 * dialog.
 */
@Composable
fun SourceMatchCard(
    item: SourceMatchUi,
    snapshot: AppSnapshot,
    busy: Boolean,
    onDecide: (String, SourceMatchCandidateUi?) -> Unit,
) {
    // The matching local case may be absent; then its title and number are simply not shown.
    val local = snapshot.cases.firstOrNull { it.id == item.caseId }
    // Any change of the incoming data resets the local choice and the pending confirmation.
    val binding = listOf(
        item.id, item.revision, item.caseId, item.sourceUrl, local?.sourceUrl, item.schedule,
        item.status, item.place, item.resultText, item.candidates, item.pendingAction,
        item.canResolve, item.evidenceReason,
    ).joinToString("|")
    // Holds the id of the chosen candidate. It is null until the user taps a row and survives
    // configuration changes.
    var selected by rememberSaveable(binding) { mutableStateOf<String?>(null) }
    // Holds "match", "create_new" or "ignore" while the confirmation dialog is open; null means no
    // dialog is shown.
    var action by rememberSaveable(binding) { mutableStateOf<String?>(null) }
    val disabled = busy || item.pendingAction
    // These hold the newest binding and disabled values. The confirm click compares them with the
    // values captured when the dialog was composed, which blocks a click that lands after the data
    // changed but before recomposition.
    val latestBinding by rememberUpdatedState(binding)
    val latestDisabled by rememberUpdatedState(disabled)
    // This is null when nothing is selected, when the selected candidate is no longer in the list,
    // or when that candidate is stale. Both the match button and the match confirmation depend on
    // it.
    val active = item.candidates.firstOrNull { it.id == selected && !it.stale }
    Card(
        modifier = Modifier.fillMaxWidth().testTag("source_match_${item.id}"),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceVariant),
    ) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Text("Сайт суда сообщил о заседании", style = MaterialTheme.typography.titleMedium)
            local?.let { Text(it.title, style = MaterialTheme.typography.bodyLarge); if (it.number.isNotBlank()) Text(it.number, style = MaterialTheme.typography.bodyMedium) }
            Text("Сведения суда", style = MaterialTheme.typography.labelLarge)
            Text(displaySchedule(item.schedule), modifier = Modifier.testTag("source_match_incoming_${item.id}"), style = MaterialTheme.typography.titleMedium)
            Text(sourceStatus(item.status), style = MaterialTheme.typography.bodyMedium)
            if (item.place.isNotBlank()) Text("Место: ${item.place}", style = MaterialTheme.typography.bodyMedium)
            if (item.resultText.isNotBlank()) Text(item.resultText, style = MaterialTheme.typography.bodyMedium)
            Text(
                "Определите, новое ли это заседание или обновление уже сохранённого. Оно ещё не добавлено автоматически.",
                style = MaterialTheme.typography.bodyMedium,
            )
            // Exactly one branch is shown. An unresolvable report shows only a notice, an empty
            // candidate list suggests adding a new hearing, and otherwise the selectable
            // candidates appear with the match button.
            if (!item.canResolve) {
                Information("Сведения источника требуют отдельной проверки. Принятые даты не меняются; добавление и сопоставление сейчас недоступны.")
            } else if (item.candidates.isEmpty()) {
                Information("Подходящих сохранённых заседаний не найдено. Если это отдельное заседание, добавьте его как новое.")
            } else {
                Text("Сохранённые заседания", style = MaterialTheme.typography.labelLarge)
                item.candidates.forEach { candidate ->
                    Surface(shape = MaterialTheme.shapes.small, color = MaterialTheme.colorScheme.surface) {
                        // The whole row is the selectable target with a radio role. Stale
                        // candidates and a disabled card cannot be picked.
                        Row(
                            modifier = Modifier.fillMaxWidth().selectable(
                                selected == candidate.id,
                                enabled = !disabled && !candidate.stale,
                                role = Role.RadioButton,
                                onClick = { selected = candidate.id },
                            ).padding(10.dp).testTag("source_match_candidate_${item.id}_${candidate.id}"),
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                            verticalAlignment = Alignment.Top,
                        ) {
                            // Passing a null onClick leaves clicks to the row's selectable
                            // modifier, so the button and the row do not both handle the tap.
                            RadioButton(selected == candidate.id, null, enabled = !disabled && !candidate.stale)
                            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                                if (candidate.label.isNotBlank()) Text(candidate.label, style = MaterialTheme.typography.bodyMedium)
                                Text(displaySchedule(candidate.schedule), style = MaterialTheme.typography.bodyLarge)
                                if (candidate.stale) {
                                    Text(
                                        "Запись изменилась после проверки — этот вариант сейчас недоступен.",
                                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                                        style = MaterialTheme.typography.bodySmall,
                                    )
                                }
                            }
                        }
                    }
                }
                // Matching needs a resolvable report and a non-stale selected candidate, on top of
                // the card not being disabled.
                OutlinedButton({ action = "match" }, modifier = Modifier.fillMaxWidth().testTag("source_match_existing_${item.id}"), enabled = !disabled && item.canResolve && active != null) {
                    Text("Сопоставить с выбранным заседанием")
                }
            }
            // While pendingAction is set, every action button is disabled through the disabled
            // value.
            if (item.pendingAction) Information("Решение сохранено на телефоне и ожидает подтверждения кабинета.")
            // Adding as new is blocked by canResolve, but ignoring below stays available whenever
            // the card is not disabled.
            Button({ action = "create_new" }, modifier = Modifier.fillMaxWidth().testTag("source_match_new_${item.id}"), enabled = !disabled && item.canResolve) {
                Text("Добавить как новое заседание")
            }
            TextButton({ action = "ignore" }, modifier = Modifier.fillMaxWidth().testTag("source_match_ignore_${item.id}"), enabled = !disabled) {
                Text("Не добавлять сведения")
            }
        }
    }
    // Dismissing the dialog or pressing cancel clears the action without deciding anything.
    // Confirm checks again that an action is set, the binding is unchanged, the card is enabled,
    // and a match still has an active candidate. It then clears the action before calling
    // onDecide, passing the candidate only for "match".
    action?.let { chosen ->
        AlertDialog({ action = null }, title = {
            Text(
                when (chosen) {
                    "match" -> "Сопоставить заседания?"
                    "create_new" -> "Добавить новое заседание?"
                    else -> "Не добавлять сведения?"
                },
            )
        }, text = {
            Column(Modifier.heightIn(max = 280.dp).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                // The incoming schedule, status and place are repeated here so the user sees what
                // they are confirming.
                Text("Сайт суда: ${displaySchedule(item.schedule)}", modifier = Modifier.testTag("source_match_confirm_incoming"), style = MaterialTheme.typography.bodyLarge)
                Text(sourceStatus(item.status), style = MaterialTheme.typography.bodyMedium)
                if (item.place.isNotBlank()) Text(item.place)
                if (chosen == "match" && active != null) {
                    Text("Сохранено сейчас: ${displaySchedule(active.schedule)}", modifier = Modifier.testTag("source_match_confirm_existing"), style = MaterialTheme.typography.bodyLarge)
                    if (active.label.isNotBlank()) Text(active.label)
                    Text("Сведения будут сопоставлены с этим заседанием с учётом принятых дат и правил переноса.")
                } else {
                    Text(if (chosen == "create_new") "Будет создано отдельное заседание. Уже сохранённые заседания останутся." else "Это сообщение не будет создавать или изменять заседания. Уже сохранённые даты останутся.")
                }
                Text("Решение относится только к этой версии сведений суда.", style = MaterialTheme.typography.bodySmall)
            }
        }, confirmButton = {
            TextButton({ val current = action; if (current != null && latestBinding == binding && !latestDisabled && (current != "match" || active != null)) { action = null; onDecide(current, if (current == "match") active else null) } }, modifier = Modifier.testTag("source_match_confirm"), enabled = !disabled && (chosen != "match" || active != null)) { Text("Подтвердить") }
        }, dismissButton = { TextButton({ action = null }, modifier = Modifier.testTag("source_match_cancel")) { Text("Отмена") } })
    }
}
