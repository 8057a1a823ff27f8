package ru.talsanor.cases.ui

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import ru.talsanor.cases.domain.FieldDefinition
import ru.talsanor.cases.domain.FieldValueData
import ru.talsanor.cases.domain.HearingRecord
import ru.talsanor.cases.domain.HearingStatus
import ru.talsanor.cases.domain.Schedule

/**
 * The accessors below read and write state values with no validation. Parsing happens only when
 * saving.
 */
private fun readDate(dateState: MutableState<String>): String =
    dateState.value

private fun writeDate(dateState: MutableState<String>, value: String) {
    dateState.value = value
}

private fun readTime(timeState: MutableState<String>): String =
    timeState.value

private fun writeTime(timeState: MutableState<String>, value: String) {
    timeState.value = value
}

private fun readZone(zoneState: MutableState<String>): String =
    zoneState.value

private fun writeZone(zoneState: MutableState<String>, value: String) {
    zoneState.value = value
}

private fun readCourt(courtState: MutableState<String>): String =
    courtState.value

private fun writeCourt(courtState: MutableState<String>, value: String) {
    courtState.value = value
}

private fun readInstance(instanceState: MutableState<String>): String =
    instanceState.value

private fun writeInstance(instanceState: MutableState<String>, value: String) {
    instanceState.value = value
}

private fun readStatus(statusState: MutableState<String>): String =
    statusState.value

private fun writeStatus(statusState: MutableState<String>, value: String) {
    statusState.value = value
}

private fun readPlace(placeState: MutableState<String>): String =
    placeState.value

private fun writePlace(placeState: MutableState<String>, value: String) {
    placeState.value = value
}

private fun readNotes(notesState: MutableState<String>): String =
    notesState.value

private fun writeNotes(notesState: MutableState<String>, value: String) {
    notesState.value = value
}

private fun readResult(resultState: MutableState<String>): String =
    resultState.value

private fun writeResult(resultState: MutableState<String>, value: String) {
    resultState.value = value
}

private fun readConfirm(confirmState: MutableState<Boolean>): Boolean =
    confirmState.value

private fun writeConfirm(confirmState: MutableState<Boolean>, value: Boolean) {
    confirmState.value = value
}

private fun readBaseRevision(baseRevisionState: MutableLongState): Long =
    baseRevisionState.longValue

private fun readCustom(customState: MutableState<Map<String, String>>): Map<String, String> =
    customState.value

private fun writeCustom(customState: MutableState<Map<String, String>>, value: Map<String, String>) {
    customState.value = value
}

/**
 * Builds the new schedule from the record's existing schedule plus the raw date, time and zone
 * texts.
 */
private fun hearingEditorSchedule(
    record: HearingRecord,
    dateState: MutableState<String>,
    timeState: MutableState<String>,
    zoneState: MutableState<String>
): Schedule {
    val dateVal = readDate(dateState)
    val timeVal = readTime(timeState)
    val zoneVal = readZone(zoneState)
    return buildEditedSchedule(record.schedule, dateVal, timeVal, zoneVal)
}

private fun hearingEditorSave(
    record: HearingRecord,
    definitions: List<FieldDefinition>,
    initial: Map<String, FieldValueData>,
    vm: TalsanorViewModel,
    state: ScreenState,
    baseRevisionState: MutableLongState,
    dateState: MutableState<String>,
    timeState: MutableState<String>,
    zoneState: MutableState<String>,
    courtState: MutableState<String>,
    instanceState: MutableState<String>,
    statusState: MutableState<String>,
    placeState: MutableState<String>,
    notesState: MutableState<String>,
    resultState: MutableState<String>,
    customState: MutableState<Map<String, String>>
) {
    // HearingStatus.valueOf throws when the status text is not an exact constant name, including
    // an empty string, and the catch below reports it. Anything thrown before saveThen returns,
    // including schedule building, ends up in the same error message.
    try {
        // The saved copy takes the revision held in baseRevisionState, not the one already on
        // record.
        val revision = readBaseRevision(baseRevisionState)
        val schedule = hearingEditorSchedule(record, dateState, timeState, zoneState)
        val value = record.copy(
            revision = revision,
            court = readCourt(courtState),
            instance = readInstance(instanceState),
            schedule = schedule,
            status = HearingStatus.valueOf(readStatus(statusState)),
            place = readPlace(placeState),
            notes = readNotes(notesState),
            result = readResult(resultState)
        )
        val customValue = readCustom(customState)
        // Custom field strings are converted against the definitions, with the initial values
        // passed along. An error thrown here aborts the save before anything is written.
        val values = typedCustomValues(definitions, customValue, initial)
        // The save is keyed by the case id and the workspace key.
        vm.saveThen("case/" + record.caseId, state.workspaceKey) {
            saveHearing(value, values)
        }
    } catch (e: Exception) {
        vm.showError(
            e.message ?: "Проверьте дату и время.",
            state.workspaceKey
        )
    }
}
