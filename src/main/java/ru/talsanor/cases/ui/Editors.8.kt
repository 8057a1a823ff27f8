package ru.talsanor.cases.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import ru.talsanor.cases.domain.AppSnapshot
import ru.talsanor.cases.domain.CaseEventRecord
import ru.talsanor.cases.domain.EventStatus
import ru.talsanor.cases.domain.HearingRecord
import ru.talsanor.cases.domain.LocalTimeSchedule
import ru.talsanor.cases.domain.displaySchedule

@Composable
private fun HearingConfirmSaveButton(
    confirmMalformed: MutableState<Boolean>,
    baseRevision: MutableLongState,
    record: HearingRecord,
    hearingDate: MutableState<String>,
    time: MutableState<String>,
    zone: MutableState<String>,
    court: MutableState<String>,
    instance: MutableState<String>,
    status: MutableState<String>,
    place: MutableState<String>,
    notes: MutableState<String>,
    outcome: MutableState<String>,
    results: List<EnumDefinitionRecord>,
    customOutcome: MutableState<String>,
    initialSchedule: Map<String, Any?>,
    vm: TalsanorViewModel,
    state: ScreenState,
) = TextButton({
    // The dialog is closed before the save, which goes ahead despite the malformed input.
    confirmMalformed.value = false
    HearingEditorSave(record, results, initialSchedule, vm, state, baseRevision, hearingDate, time, zone, court, instance, status, place, notes, outcome, customOutcome)
}) { Text("Всё равно сохранить") }

/**
 * This only closes the dialog and leaves the entered values for checking.
 */
@Composable
private fun HearingConfirmDismissButton(confirmMalformed: MutableState<Boolean>) = TextButton({ confirmMalformed.value = false }) { Text("Проверить") }

@Composable
private fun HearingConfirmDescription(record: HearingRecord, status: MutableState<String>, hearingDate: MutableState<String>, time: MutableState<String>) {
    // "Было" shows the stored schedule, not the edited fields.
    val before = displaySchedule(record.schedule)

    // A cancelled hearing shows as cancelled whatever date is entered.
    fun effectiveDateAfterConfirmedSave(): String = if (status.value == "CANCELLED") "Отменено" else hearingDate.value.ifBlank { "Дата не назначена" }

    Text("Было: $before.\nБудет: ${effectiveDateAfterConfirmedSave()} ${time.value}. Принятая дата изменится только после подтверждения.")
}

@Composable
fun EventEditor(record: CaseEventRecord, snapshot: AppSnapshot, state: ScreenState, vm: TalsanorViewModel, onBack: () -> Unit) {
    // State is keyed on record.id, so opening another record resets every field, while the same
    // record keeps its edits across recreation.
    var title by rememberSaveable(record.id) { mutableStateOf(record.title) }
    var date by rememberSaveable(record.id) { mutableStateOf(record.schedule.localDate.orEmpty()) }
    var time by rememberSaveable(record.id) { mutableStateOf(record.schedule.localTime.orEmpty()) }
    // A new event starts in the profile's default time zone.
    val initialZone = if (record.revision == 0L) snapshot.profile.defaultTimezone.orEmpty() else scheduleZone(record.schedule)
    var zone by rememberSaveable(record.id) { mutableStateOf(initialZone) }
    var notes by rememberSaveable(record.id) { mutableStateOf(record.notes) }
    var status by rememberSaveable(record.id) { mutableStateOf(record.status.name) }
    // This revision is sent as expectedRevision, together with the edited fields.
    var revision by rememberSaveable(record.id) { mutableLongStateOf(record.revision) }
    // The zone is compared with initialZone, not the stored zone, so a new event prefilled with
    // the profile's default zone does not count as edited.
    val dirty = title != record.title || date != record.schedule.localDate.orEmpty() || time != record.schedule.localTime.orEmpty() || zone != initialZone || notes != record.notes || status != record.status.name

    EditorScaffold(
        title = if (record.revision == 0L) "Новое событие" else "Изменить событие",
        dirty = dirty,
        saving = state.saving,
        error = state.error,
        onBack = onBack,
        onSave = {
            state.run {
                // A cancelled event is saved with no date, time or zone and is never all-day.
                // Otherwise blank fields become null, and a blank time makes the event all-day.
                vm.saveEvent(
                    CaseEventRecord(
                        id = record.id,
                        caseId = record.caseId,
                        title = title,
                        notes = notes,
                        status = EventStatus.valueOf(status),
                        schedule = LocalTimeSchedule(
                            localDate = if (status == EventStatus.CANCELLED.name) null else date.ifBlank { null },
                            localTime = if (status == EventStatus.CANCELLED.name) null else time.ifBlank { null },
                            timezoneId = if (status == EventStatus.CANCELLED.name) null else zone.ifBlank { null },
                            isLocalAllDay = status != EventStatus.CANCELLED.name && time.isBlank(),
                        ),
                        expectedRevision = revision,
                    ),
                    record.id,
                )
            }
        },
        testTag = "event_save",
    ) {
        OutlinedTextField(title, { title = it }, label = { Text("Название") }, isError = title.isBlank(), supportingText = { if (title.isBlank()) Text("Назначение события обязательно.") }, modifier = Modifier.fillMaxWidth())
        when (status) {
            // For a cancelled event the date is only shown and the time is hidden, but both stay
            // in state, so switching the status back restores them.
            EventStatus.CANCELLED.name -> OutlinedTextField(date, {}, label = { Text("Локальная дата") }, enabled = false, supportingText = { Text("Недоступно для отменённого события") }, modifier = Modifier.fillMaxWidth())
            else -> {
                DateField("Локальная дата", date, { date = it })
                OutlinedTextField(time, { time = it }, label = { Text("Локальное время") }, supportingText = { Text("Пусто — событие на весь день") }, modifier = Modifier.fillMaxWidth())
            }
        }
        OutlinedTextField(
            zone,
            { zone = it },
            label = { Text("Часовой пояс для напоминаний") },
            placeholder = { Text("Europe/Moscow") },
            enabled = status != EventStatus.CANCELLED.name,
            supportingText = {
                Text(
                    when {
                        status == EventStatus.CANCELLED.name -> "Недоступно для отменённого события"
                        // Branch order matters: cancelled wins over all-day, and all-day wins over
                        // a missing zone.
                        time.isBlank() -> "Для события на весь день поясовые напоминания не планируются"
                        zone.isBlank() -> "Пояс не сохранён; локальное напоминание будет доступно, поясовое не будет"
                        else -> "Нужен для локального и поясового напоминания"
                    },
                )
            },
            modifier = Modifier.fillMaxWidth(),
        )
        // The options are EventStatus names because the save step turns the string back with
        // EventStatus.valueOf.
        EnumDropdown(status, listOf(EventStatus.SCHEDULED.name, EventStatus.COMPLETED.name, EventStatus.CANCELLED.name), { status = it }, { EnumLabels.eventStatus(it) }, "episode_status")
        OutlinedTextField(notes, { notes = it }, label = { Text("Заметка / причина") }, modifier = Modifier.fillMaxWidth())
    }
}
