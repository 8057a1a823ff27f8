/*
 * Shows a card where the user can accept or reject court-site changes for one case, or learn why
 * they can't yet. The case is first looked up in the snapshot. Only a live case that belongs to
 * the snapshot's owner is shown in full. An `enabled` flag and a `binding` string of the displayed
 * data are computed on each composition. Every click handler checks that binding against the
 * latest one before calling its callback. When decisions are disabled, the card explains why and
 * may offer sync and court-site refresh buttons. Decisions reach `onDecide` as "accept" or "keep".
 */
package ru.talsanor.cases.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import ru.talsanor.cases.domain.AppSnapshot

@Composable
fun SourceCaseReviewCard(
    item: SourceCaseReviewUi,
    snapshot: AppSnapshot,
    busy: Boolean,
    onOpenCase: (() -> Unit)? = null,
    onSynchronize: (() -> Unit)? = null,
    onRefresh: (() -> Unit)? = null,
    sourceUpdate: CourtUpdateUi? = null,
    refreshError: String? = null,
    onDecide: (String) -> Unit
) {
    // A case counts only if the ids match, it is not deleted and its owner equals the snapshot
    // owner; a case that belongs to another owner is treated as missing.
    val courtCase = snapshot.cases.firstOrNull {
        it.id == item.caseId && !it.deleted && it.ownerId == snapshot.ownerId
    }
    // The fallback card keeps the same test tag but has no buttons, and `return` ends the
    // composable before any state is remembered.
    if (courtCase == null) {
        Card(
            Modifier
                .fillMaxWidth()
                .testTag("case_source_review_${item.id}")
        ) {
            Text(
                "Дело для просмотра изменений не найдено. Запустите полную синхронизацию.",
                Modifier.padding(16.dp),
                color = MaterialTheme.colorScheme.error
            )
        }
        return
    }
    val sourceRefreshActive = sourceUpdate?.active == true
    // Both flags block interaction: a background refresh from the court site disables the buttons
    // just as the caller's `busy` flag does.
    val interactionBusy = busy || sourceRefreshActive
    // The revision and URL checks tie the decision to the case version the proposal was built on.
    // For example, with `localRevision` 4 and a case now at revision 5, the buttons stay disabled
    // even when `canResolve` is true.
    val enabled = !interactionBusy && !item.pendingAction && item.canResolve &&
        courtCase.revision == item.localRevision && courtCase.sourceUrl == item.sourceUrl
    // Button actions only fire while the card still shows the data they were rendered for.
    val binding = listOf(
        snapshot.ownerId, courtCase.id, courtCase.revision, courtCase.sourceUrl,
        item.id, item.baseRevision, item.fields, item.events
    ).joinToString("|")
    // `rememberUpdatedState` always holds the binding from the newest composition, while each
    // click lambda keeps the `binding` it was created with. If the case revision changes from 5 to
    // 6 before a click is handled, the two strings differ and the click is dropped.
    val currentBinding by rememberUpdatedState(binding)
    // Accept and keep read this at click time, so they still refuse when `enabled` has turned
    // false since the lambda was created.
    val enabledState by rememberUpdatedState(enabled)
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .testTag("case_source_review_${item.id}")
    ) {
        Column(
            Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            Text("Сведения дела с сайта суда", style = MaterialTheme.typography.titleMedium)
            Text(courtCase.title)
            // A blank number or court name is left out rather than shown as an empty line.
            if (courtCase.number.isNotBlank()) Text("№ ${courtCase.number}")
            if (courtCase.court.isNotBlank()) Text(courtCase.court)
            if (onOpenCase != null) {
                OutlinedButton(
                    onClick = {
                        if (currentBinding == binding) onOpenCase()
                    },
                    modifier = Modifier
                        .fillMaxWidth()
                        .semantics {
                            // Screen readers get the case number, or the title when the number is
                            // blank.
                            contentDescription =
                                "Открыть дело ${courtCase.number.ifBlank { courtCase.title }}"
                        }
                        .testTag("case_source_open_${item.id}"),
                    colors = ButtonDefaults.outlinedButtonColors(
                        contentColor = MaterialTheme.colorScheme.primary
                    ),
                    border = BorderStroke(1.dp, MaterialTheme.colorScheme.primary)
                ) { Text("Открыть дело", maxLines = 1) }
            }
            // Each changed field shows its current accepted value above the value proposed by the
            // court site.
            item.fields.forEach { field ->
                Text(field.label, style = MaterialTheme.typography.labelLarge)
                Text("Сейчас: ${field.acceptedValue}")
                Text("Сайт суда: ${field.proposedValue}")
            }
            if (item.events.isNotEmpty()) {
                Text(
                    "События для календаря · ${item.events.size}",
                    style = MaterialTheme.typography.titleSmall
                )
                item.events.forEach { event ->
                    Text(
                        "${event.dateText}\n${event.title}",
                        style = MaterialTheme.typography.bodyLarge
                    )
                }
            }
            item.receivedAt?.let {
                Text("Получено: $it", style = MaterialTheme.typography.bodySmall)
            }
            // A stored but unconfirmed decision takes precedence over every block reason. Block
            // reasons are explained only while nothing is busy.
            if (item.pendingAction) {
                Information(
                    "Решение сохранено на телефоне и ожидает подтверждения кабинета."
                )
            } else if (!enabled && !interactionBusy) {
                Information(
                    when (item.blockReason) {
                        CaseReviewBlock.LOCAL_PENDING ->
                            "На телефоне есть неотправленные изменения этого дела " +
                                "или его записей. Сначала обновите данные из кабинета — " +
                                "сохранённые изменения будут отправлены."
                        CaseReviewBlock.LOCAL_CONFLICT ->
                            "Есть конфликт версий этого дела или его записей. " +
                                "Откройте дело, сравните версии и подтвердите решение."
                        CaseReviewBlock.LOCAL_ERROR ->
                            "Изменения этого дела ещё не приняты кабинетом. " +
                                "Проверьте сообщение синхронизации и обновите данные из кабинета."
                        CaseReviewBlock.UNVERIFIED ->
                            "Актуальная версия дела ещё не получена. " +
                                "Обновите данные из кабинета перед решением."
                        else ->
                            if (!item.canResolve)
                                "Предложение относится к предыдущей версии дела. " +
                                    "Обновите данные из кабинета. Если оно всё ещё устарело, " +
                                    "получите свежие сведения с сайта суда."
                            else
                                "Дело изменилось на телефоне. " +
                                    "Обновите данные из кабинета перед решением."
                    }
                )
            }
            // An active refresh shows its status; the refresh error appears only when no refresh
            // is running.
            if (sourceUpdate?.active == true) {
                Information("Обновление с сайта суда: ${sourceUpdate.status}")
            } else {
                sourceUpdate?.error?.let {
                    Information(it, true)
                }
            }
            // This checks `busy` alone, so the error can still show while a court-site refresh is
            // active.
            if (!enabled && refreshError != null && !busy) {
                Information(refreshError, true)
            }
            // The button is present whenever decisions are disabled, but it can't be pressed while
            // anything is busy. Its label follows only the caller's `busy` flag.
            if (!enabled && onSynchronize != null) {
                OutlinedButton(
                    onClick = {
                        if (currentBinding == binding) onSynchronize()
                    },
                    modifier = Modifier
                        .fillMaxWidth()
                        .testTag("case_source_sync_${item.id}"),
                    enabled = !interactionBusy
                ) {
                    Text(
                        if (busy) "Получаем изменения…"
                        else "Обновить из кабинета"
                    )
                }
            }
            // The court-site refresh is offered only for no reason, a stale proposal or an
            // unverified case. Local pending, conflict and error states must first be settled
            // through the account, so the button is not offered for them.
            if (!enabled && !item.pendingAction && onRefresh != null &&
                item.blockReason in setOf(
                    null,
                    CaseReviewBlock.STALE_PROPOSAL,
                    CaseReviewBlock.UNVERIFIED
                )
            ) {
                OutlinedButton(
                    onClick = {
                        if (currentBinding == binding) onRefresh()
                    },
                    modifier = Modifier
                        .fillMaxWidth()
                        .testTag("case_source_refresh_${item.id}"),
                    enabled = !interactionBusy
                ) {
                    Text(
                        if (sourceUpdate?.active == true)
                            "Обновление с сайта суда…"
                        else "Обновить с сайта суда"
                    )
                }
            }
            // Accept calls `onDecide` only when the binding still matches and the latest `enabled`
            // is true, so a click queued before a state change does nothing.
            Button(
                onClick = {
                    if (currentBinding == binding && enabledState) {
                        onDecide("accept")
                    }
                },
                Modifier
                    .fillMaxWidth()
                    .testTag("case_source_accept_${item.id}"),
                enabled = enabled
            ) { Text("Применить и создать события") }
            // Keep uses the same two guards as accept and sends "keep", so it too is refused on
            // stale or disabled data.
            TextButton(
                onClick = {
                    if (currentBinding == binding && enabledState) {
                        onDecide("keep")
                    }
                },
                Modifier
                    .fillMaxWidth()
                    .testTag("case_source_keep_${item.id}"),
                enabled = enabled
            ) { Text("Оставить без изменений") }
        }
    }
}
