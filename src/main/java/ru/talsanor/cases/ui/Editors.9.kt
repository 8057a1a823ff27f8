package ru.talsanor.cases.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import ru.talsanor.cases.domain.CaseEventRecord
import ru.talsanor.cases.domain.CaseEventStatus
import ru.talsanor.cases.domain.ProfileRecord
import ru.talsanor.cases.domain.ValidationException

private fun eventTitle(state: MutableState<String>): String = state.value

private fun setEventTitle(
    state: MutableState<String>,
    value: String,
) {
    state.value = value
}

private fun eventDate(state: MutableState<String>): String = state.value

private fun setEventDate(
    state: MutableState<String>,
    value: String,
) {
    state.value = value
}

private fun eventTime(state: MutableState<String>): String = state.value

private fun setEventTime(
    state: MutableState<String>,
    value: String,
) {
    state.value = value
}

private fun eventZone(state: MutableState<String>): String = state.value

private fun setEventZone(
    state: MutableState<String>,
    value: String,
) {
    state.value = value
}

private fun eventNotes(state: MutableState<String>): String = state.value

private fun setEventNotes(
    state: MutableState<String>,
    value: String,
) {
    state.value = value
}

private fun eventStatus(state: MutableState<String>): String = state.value

private fun setEventStatus(
    state: MutableState<String>,
    value: String,
) {
    state.value = value
}

private fun eventRevision(state: MutableLongState): Long = state.longValue

private fun eventSave(
    record: CaseEventRecord,
    vm: TalsanorViewModel,
    state: ScreenState,
    date: MutableState<String>,
    revision: MutableLongState,
    title: MutableState<String>,
    notes: MutableState<String>,
    status: MutableState<String>,
    time: MutableState<String>,
    zone: MutableState<String>,
) {
    // The try covers building the record as well as the save call, so a validation failure or an
    // unknown status name shows as an error message instead of crashing.
    try {
        // The date is checked before the schedule is built, so a missing date gets its own
        // message.
        if (eventDate(date).isBlank()) {
            throw ValidationException("Укажите дату события. Заседание без даты можно добавить отдельно.")
        }
        val value =
            record.copy(
                title = eventTitle(title),
                schedule =
                    buildEditedSchedule(
                        current = record.schedule,
                        dateText = eventDate(date),
                        timeText = eventTime(time),
                        zoneText = eventZone(zone),
                    ),
                status = enumValueOf<CaseEventStatus>(eventStatus(status)),
                notes = eventNotes(notes),
                revision = eventRevision(revision),
            )
        vm.saveThen("case/${record.caseId}", state.workspaceKey) { it.saveEvent(value) }
    } catch (error: Exception) {
        // The fallback text appears only when the exception carries no message.
        vm.showError(error.message ?: "Проверьте сведения события.", state.workspaceKey)
    }
}

@Composable
private fun EventEditorContent(
    title: MutableState<String>,
    date: MutableState<String>,
    time: MutableState<String>,
    zone: MutableState<String>,
    status: MutableState<String>,
    notes: MutableState<String>,
    scope: ColumnScope,
) {
    with(scope) {
        OutlinedTextField(
            eventTitle(title),
            { setEventTitle(title, it) },
            modifier =
                Modifier
                    .fillMaxWidth()
                    .testTag("event_title"),
            label = { Text("Название") },
            supportingText = { Text("Обязательное поле") },
        )
        DateTimeFields(
            date = eventDate(date),
            time = eventTime(time),
            onDateChange = { setEventDate(date, it) },
            onTimeChange = { setEventTime(time, it) },
            prefix = "event",
        )
        TimezoneField(eventZone(zone)) { setEventZone(zone, it) }
        ChoiceField(
            label = "Состояние",
            selected = eventStatus(status),
            choices = CaseEventStatus.entries.map { it.name to it.label },
        ) { setEventStatus(status, it) }
        OutlinedTextField(
            eventNotes(notes),
            { setEventNotes(notes, it) },
            label = { Text("Заметки") },
            modifier = Modifier.fillMaxWidth(),
            minLines = 4,
        )
    }
}

@Composable
fun ProfileEditor(
    profile: ProfileRecord,
    state: ScreenState,
    vm: TalsanorViewModel,
    onBack: () -> Unit,
) {
    // rememberSaveable reads the profile only on first composition, so edits survive recreation,
    // but a later profile change does not reset these fields.
    val zone = rememberSaveable { mutableStateOf(profile.defaultTimezone.orEmpty()) }
    val mode = rememberSaveable { mutableStateOf(profile.sourceUpdateMode.key) }
    val revision = rememberSaveable { mutableLongStateOf(profile.revision) }
    // A null timezone is compared as empty, so an unset timezone left blank does not count as a
    // change.
    val dirty = profileZone(zone) != profile.defaultTimezone.orEmpty() || profileMode(mode) != profile.sourceUpdateMode.key
    EditorScaffold(
        title = "Настройки календаря и обновлений",
        dirty = dirty,
        saving = state.saving,
        error = state.error,
        onBack = onBack,
        onSave = { profileSave(vm, state, profile, revision, zone, mode) },
        saveTag = "profile_save",
    ) { profileContent(zone, mode, this) }
}
