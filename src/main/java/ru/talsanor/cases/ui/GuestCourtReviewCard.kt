/*
 * Shows a Compose card for a change reported by the court site and lets the user decide what to do
 * with it. Hearing and case-event reviews can update a chosen saved record, be added as a separate
 * record, or be skipped. Case-metadata reviews go to GuestMetadataReviewCard, which offers apply
 * or skip. Both cards build a binding string from the snapshot and the review and keep it with
 * rememberUpdatedState, so onDecide runs only if the value seen at composition still matches the
 * latest one and actions are still enabled. onDecide receives an action name, an optional record
 * id and an optional revision.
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
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Card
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

import ru.talsanor.cases.domain.AppSnapshot
import ru.talsanor.cases.domain.CaseEventStatus
import ru.talsanor.cases.domain.CaseRecord
import ru.talsanor.cases.domain.GuestCourtReview
import ru.talsanor.cases.domain.HearingStatus
import ru.talsanor.cases.domain.PARTY_LABELS
import ru.talsanor.cases.domain.displaySchedule

/**
 * Handles reviews whose kind is "hearing" or "case_event" and hands "case" reviews to the metadata
 * card. A decision takes two steps: a button only stores the chosen action in confirmation, and
 * onDecide runs from the confirm button of the dialog.
 */
@Composable
fun GuestCourtReviewCard(
    review: GuestCourtReview,
    snapshot: AppSnapshot,
    busy: Boolean,
    onDecide: (String, String?, Long?) -> Unit,
) {
    // The early return keeps the saveable state and dialog below from being created for metadata
    // reviews.
    if (review.kind == "case") {
        GuestMetadataReviewCard(review, snapshot, busy, onDecide)
        return
    }
    // Deleted cases are ignored, so a review for a deleted case finds no case and cannot be acted
    // on.
    val case = snapshot.cases.firstOrNull { it.id == review.caseId && !it.deleted }
    // The payload is read only when the kind matches, so a review with any other kind gets a null
    // hearing, event and schedule and is shown as invalid.
    val hearing = review.proposedHearing.takeIf { review.kind == "hearing" }
    val event = review.proposedEvent.takeIf { review.kind == "case_event" }
    val incomingSchedule = hearing?.schedule ?: event?.schedule
    // A cancellation from the court only produces warnings here. The saved record changes only if
    // the user confirms an update.
    val incomingCancelled = hearing?.status == HearingStatus.CANCELLED ||
        event?.status == CaseEventStatus.CANCELLED
    // Candidate records are the non-deleted hearings or events of the same case. A hearing label
    // drops null or blank parts, so status "A", court "B" and a blank place give "A · B".
    val targets = if (review.kind == "hearing") {
        snapshot.hearings.filter { !it.deleted && it.caseId == review.caseId }.map {
            GuestReviewTarget(
                it.id,
                it.revision,
                it.schedule,
                listOf(it.status.label, it.court, it.place).filter { value -> !value.isNullOrBlank() }.joinToString(" · "),
            )
        }
    } else if (review.kind == "case_event") {
        snapshot.events.filter { !it.deleted && it.caseId == review.caseId }.map {
            GuestReviewTarget(it.id, it.revision, it.schedule, "${it.title} · ${it.status.label}")
        }
    } else {
        emptyList()
    }
    // Any change to the owner, the case link, the review version, the incoming data or the
    // candidate list changes this key. That resets the remembered selection and the open dialog,
    // and a confirm click from a stale composition is refused.
    val bindingValue = listOf(
        snapshot.ownerId,
        case?.id,
        case?.sourceUrl,
        review.id,
        review.version,
        review.requestId,
        review.kind,
        review.sourceUrl,
        incomingSchedule,
        hearing?.status,
        event?.status,
        targets,
    ).joinToString("|")
    // Keyed by bindingValue, the selection and pending action survive recreation only while the
    // underlying data is unchanged.
    var selectedTargetId by rememberSaveable(bindingValue) { mutableStateOf<String?>(null) }
    var confirmation by rememberSaveable(bindingValue) { mutableStateOf<String?>(null) }
    // Actions need the case's current source URL to match the review's and an incoming schedule to
    // show.
    val validReview = case?.sourceUrl == review.sourceUrl && incomingSchedule != null
    val actionsEnabled = !busy && validReview
    // These hold the newest values, so click lambdas captured in an earlier composition can
    // compare their own bindingValue and enabled flag against the current ones.
    val currentBinding = rememberUpdatedState(bindingValue)
    val currentEnabled = rememberUpdatedState(actionsEnabled)
    // This is resolved again on every composition. If the selected record drops out of the list,
    // selectedTarget becomes null and updating is blocked.
    val selectedTarget = targets.firstOrNull { it.id == selectedTargetId }
    Card(
        modifier = Modifier.fillMaxWidth().testTag("guest_review_${review.id}"),
        colors = CardDefaults.cardColors(
            containerColor = MaterialTheme.colorScheme.surfaceVariant,
        ),
    ) {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Text(
                text = if (hearing != null) {
                    "Сведения суда о заседании"
                } else {
                    "Сведения суда о событии"
                },
                style = MaterialTheme.typography.titleMedium,
            )
            case?.let {
                Text(it.title, style = MaterialTheme.typography.bodyLarge)
                if (!it.number.isNullOrBlank()) Text(it.number, style = MaterialTheme.typography.bodyMedium)
            }
            event?.let { Text(it.title, style = MaterialTheme.typography.bodyLarge) }
            incomingSchedule?.let {
                Text(
                    displaySchedule(it),
                    modifier = Modifier.testTag("guest_review_incoming_${review.id}"),
                    style = MaterialTheme.typography.titleMedium,
                )
            }
            Text(
                hearing?.status?.label ?: event?.status?.label.orEmpty(),
                style = MaterialTheme.typography.bodyMedium,
            )
            if (!hearing?.court.isNullOrBlank()) Text(hearing?.court.orEmpty())
            if (!hearing?.instance.isNullOrBlank()) Text(hearing?.instance.orEmpty())
            if (!hearing?.place.isNullOrBlank()) Text("Место: ${hearing?.place}")
            if (!hearing?.resultText.isNullOrBlank()) Text(hearing?.resultText.orEmpty())
            // Shown before the validity check, so the cancellation notice appears even when no
            // actions are offered.
            if (incomingCancelled) {
                Information(
                    "Сайт суда сообщил об отмене. Сохранённая запись остаётся прежней до вашего подтверждения.",
                    isError = true,
                )
            }
            // When the review is invalid, only this message is shown and no action buttons are
            // rendered.
            if (!validReview) {
                Information(
                    "Ссылка или данные дела изменились. Обновите карточку; прежние записи сохранены.",
                    isError = true,
                )
            } else {
                Text(
                    "Это новое событие или изменение уже сохранённой записи?",
                    style = MaterialTheme.typography.bodyMedium,
                )
                // Updating an existing record is offered only when the case has at least one
                // matching saved record.
                if (targets.isNotEmpty()) {
                    Text("Сохранено в этом деле", style = MaterialTheme.typography.labelLarge)
                    targets.forEach { target ->
                        Surface(
                            shape = MaterialTheme.shapes.small,
                            color = MaterialTheme.colorScheme.surface,
                        ) {
                            // The whole row carries the radio semantics and the click. It is
                            // disabled together with the actions, so nothing can be selected while
                            // busy or invalid.
                            Row(
                                modifier = Modifier.fillMaxWidth().selectable(
                                    selected = selectedTargetId == target.id,
                                    enabled = actionsEnabled,
                                    role = Role.RadioButton,
                                    onClick = { selectedTargetId = target.id },
                                ).padding(10.dp)
                                    .testTag("guest_review_target_${review.id}_${target.id}"),
                                horizontalArrangement = Arrangement.spacedBy(8.dp),
                                verticalAlignment = Alignment.Top,
                            ) {
                                // onClick is null so that the row alone handles selection and the
                                // button is not a separate click target.
                                RadioButton(
                                    selected = selectedTargetId == target.id,
                                    onClick = null,
                                    enabled = actionsEnabled,
                                )
                            Column(
                                modifier = Modifier.weight(1f),
                                verticalArrangement = Arrangement.spacedBy(4.dp),
                            ) {
                                    Text(
                                        displaySchedule(target.schedule),
                                        style = MaterialTheme.typography.bodyLarge,
                                    )
                                    Text(target.label, style = MaterialTheme.typography.bodyMedium)
                                    // The previously linked record is only labelled. It is not
                                    // preselected, so the user still has to choose it.
                                    if (target.id == review.suggestedTargetId) {
                                        Text(
                                            "Ранее связано с этой записью",
                                            style = MaterialTheme.typography.labelSmall,
                                        )
                                    }
                                }
                            }
                        }
                    }
                    // Stores "link" and opens the confirmation dialog. It is enabled only once a
                    // still-listed record is selected.
                    OutlinedButton(
                        modifier = Modifier.fillMaxWidth()
                            .testTag("guest_review_link_${review.id}"),
                        onClick = { confirmation = "link" },
                        enabled = actionsEnabled && selectedTarget != null,
                    ) { Text("Обновить выбранную запись") }
                }
                Button(
                    modifier = Modifier.fillMaxWidth()
                        .testTag("guest_review_add_${review.id}"),
                    onClick = { confirmation = "add" },
                    enabled = actionsEnabled,
                ) {
                    Text(
                        if (hearing != null) {
                            "Добавить отдельное заседание"
                        } else {
                            "Добавить отдельное событие"
                        },
                    )
                }
                TextButton(
                    modifier = Modifier.fillMaxWidth()
                        .testTag("guest_review_skip_${review.id}"),
                    onClick = { confirmation = "skip" },
                    enabled = actionsEnabled,
                ) { Text("Оставить сохранённые данные") }
            }
        }
    }
    // The local copy lets the when and the comparisons below use a stable non-null value.
    val action = confirmation
    // The dialog also needs the incoming schedule, which it repeats as the court value.
    if (action != null && incomingSchedule != null) {
        // Any action other than "link" or "add" gets the skip texts. On confirm, the click
        // re-reads confirmation. It then stops if the captured binding differs from the latest
        // one, if actions are disabled, or if "link" has no selected record. Otherwise it closes
        // the dialog before calling onDecide. Only "link" passes the selected record's id and
        // revision; "add" and "skip" pass nulls.
        AlertDialog(
            onDismissRequest = { confirmation = null },
            title = {
                Text(
                    when (action) {
                        "link" -> "Подтвердить изменение?"
                        "add" -> "Добавить отдельную запись?"
                        else -> "Оставить сохранённые данные?"
                    },
                )
            },
            text = {
                Column(
                    modifier = Modifier.heightIn(max = 280.dp).verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    // The incoming schedule comes first so the user sees the court's value before
                    // any comparison.
                    Text(
                        "Сайт суда: ${displaySchedule(incomingSchedule)}",
                        modifier = Modifier.testTag("guest_review_confirm_incoming"),
                        style = MaterialTheme.typography.bodyLarge,
                    )
                    Text(hearing?.status?.label ?: event?.status?.label.orEmpty())
                    // For an update, the saved schedule and label of the chosen record are shown
                    // next to the incoming ones, so a move to an earlier date or a cancellation
                    // can be checked.
                    if (action == "link" && selectedTarget != null) {
                        Text(
                            "Сохранено сейчас: ${displaySchedule(selectedTarget.schedule)}",
                            modifier = Modifier.testTag("guest_review_confirm_existing"),
                            style = MaterialTheme.typography.bodyLarge,
                        )
                        Text(selectedTarget.label)
                        Text(
                            "Принятая дата и статус выбранной записи будут заменены показанными " +
                                "сведениями суда. Проверьте перенос раньше и возможную отмену перед подтверждением.",
                        )
                        // Warns again when the update would carry a cancellation into the saved
                        // record.
                        if (incomingCancelled) {
                            Information(
                                "Вы подтверждаете отмену выбранной записи.",
                                isError = true,
                            )
                        }
                    } else {
                        // This branch also covers "link" with no selected record. In that case the
                        // add or skip text is shown, and the confirm button is disabled.
                        Text(
                            if (action == "add") {
                                "Будет добавлена отдельная запись. Уже сохранённые даты останутся."
                            } else {
                                "Это сообщение будет пропущено. Даты, статусы и другие сохранённые сведения останутся прежними."
                            },
                        )
                    }
                }
            },
            confirmButton = {
                TextButton(
                    modifier = Modifier.testTag("guest_review_confirm"),
                    enabled = actionsEnabled && (action != "link" || selectedTarget != null),
                    onClick = {
                        val current = confirmation
                        if (current == null ||
                            bindingValue != currentBinding.value ||
                            !currentEnabled.value ||
                            current == "link" && selectedTarget == null
                        ) return@TextButton
                        confirmation = null
                        onDecide(
                            current,
                            current.takeIf { it == "link" }?.let { selectedTarget?.id },
                            current.takeIf { it == "link" }?.let { selectedTarget?.revision },
                        )
                    },
                ) { Text("Подтвердить") }
            },
            dismissButton = {
                TextButton(
                    modifier = Modifier.testTag("guest_review_cancel"),
                    onClick = { confirmation = null },
                ) { Text("Отменить") }
            },
        )
    }
}

/**
 * Compares the stored case with the proposed case field by field and lets the user apply or skip
 * it. There is no dialog; each button checks the binding and enabled state itself before calling
 * onDecide.
 */
@Composable
private fun GuestMetadataReviewCard(
    review: GuestCourtReview,
    snapshot: AppSnapshot,
    busy: Boolean,
    onDecide: (String, String?, Long?) -> Unit,
) {
    // Deleted cases are not matched, which leaves current null and makes the review invalid.
    val current = snapshot.cases.firstOrNull { it.id == review.caseId && !it.deleted }
    val proposed = review.proposedCase
    // A missing case or proposal gives an empty map, so no differences are listed.
    val currentFields = current?.fields().orEmpty()
    val proposedFields = proposed?.fields().orEmpty()
    // A missing current or proposed case makes the review invalid, even if the source URLs agree.
    val validReview = current?.sourceUrl == review.sourceUrl &&
        current != null && proposed != null
    val actionsEnabled = !busy && validReview
    // Unlike the other card, this key includes the case revision and the whole proposal, so an
    // edit to the case after rendering blocks a stale apply.
    val bindingValue = listOf(
        snapshot.ownerId,
        current?.id,
        current?.revision,
        current?.sourceUrl,
        review.id,
        review.version,
        proposed,
    ).joinToString("|")
    val currentBinding = rememberUpdatedState(bindingValue)
    val currentEnabled = rememberUpdatedState(actionsEnabled)
    // Uses the default card colours instead of the surfaceVariant container of the hearing and
    // event card.
    Card(modifier = Modifier.fillMaxWidth().testTag("guest_review_${review.id}")) {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Text("Новые сведения о деле", style = MaterialTheme.typography.titleMedium)
            current?.let { Text(it.title); Text(it.number) }
            // Only labels present in the proposal are listed, and a label missing from the current
            // case counts as empty. For example, current plaintiffs "A" and proposed "A\nB" are
            // shown, while a field that is empty on both sides is not.
            proposedFields.filter { (key, value) -> value != currentFields[key].orEmpty() }.forEach { (label, value) ->
                Text(label, style = MaterialTheme.typography.labelLarge)
                // Blank values on either side read "Не заполнено" instead of an empty line.
                Text(
                    "Сейчас: ${currentFields[label].orEmpty().ifBlank { "Не заполнено" }}",
                    style = MaterialTheme.typography.bodyMedium,
                )
                Text(
                    "Сайт суда: ${value.ifBlank { "Не заполнено" }}",
                    style = MaterialTheme.typography.bodyLarge,
                )
            }
            // The message is shown, but the list of changes stays visible and the buttons are only
            // disabled.
            if (!validReview) {
                Information(
                    "Ссылка или данные дела изменились. Обновите сведения перед подтверждением.",
                    isError = true,
                )
            }
            // The click handler repeats the binding and enabled checks, because the click can
            // arrive after the state behind this composition has changed.
            Button(
                modifier = Modifier.fillMaxWidth().testTag("guest_metadata_apply_${review.id}"),
                onClick = {
                    if (bindingValue == currentBinding.value && currentEnabled.value) {
                        // Apply sends the case id and the revision that were shown, so the
                        // receiver can tell whether the case it will change is the one the user
                        // compared.
                        onDecide("apply", current?.id, current?.revision)
                    }
                },
                enabled = actionsEnabled,
            ) { Text("Применить изменения") }
            TextButton(
                modifier = Modifier.fillMaxWidth().testTag("guest_review_skip_${review.id}"),
                onClick = {
                    if (bindingValue == currentBinding.value && currentEnabled.value) {
                        // Skip carries no id or revision.
                        onDecide("skip", null, null)
                    }
                },
                enabled = actionsEnabled,
            ) { Text("Оставить без изменений") }
        }
    }
}

/**
 * Flattens a case into label-to-text pairs for the diff. List fields are joined with newlines, so
 * an empty list becomes an empty string.
 */
private fun CaseRecord.fields(): Map<String, String> = buildMap {
    put("Номер дела", number)
    put("Наименование суда", court)
    put("Инстанция", instance)
    put("Истцы", plaintiffs.joinToString("\n"))
    put("Ответчики", defendants.joinToString("\n"))
    put("Прежние номера", numberAliases.joinToString("\n"))
    // Party role labels come from PARTY_LABELS, and the raw role key is used when no label exists.
    // A label equal to an earlier key replaces that entry in the map.
    partyRoles.forEach { (role, names) ->
        put(PARTY_LABELS[role] ?: role, names.joinToString("\n"))
    }
}
