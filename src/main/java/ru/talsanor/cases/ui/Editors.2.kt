package ru.talsanor.cases.ui

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import ru.talsanor.cases.domain.CaseRecord
import ru.talsanor.cases.domain.FieldValueData
import ru.talsanor.cases.domain.ProceedingChoice

private fun titleOf(title: MutableState<String>): String {
    return title.value
}

private fun setTitle(title: MutableState<String>, value: String) {
    title.value = value
}

private fun numberOf(number: MutableState<String>): String {
    return number.value
}

private fun setNumber(number: MutableState<String>, value: String) {
    number.value = value
}

private fun courtOf(court: MutableState<String>): String {
    return court.value
}

private fun setCourt(court: MutableState<String>, value: String) {
    court.value = value
}

private fun instanceOf(instance: MutableState<String>): String {
    return instance.value
}

private fun setInstance(instance: MutableState<String>, value: String) {
    instance.value = value
}

private fun notesOf(notes: MutableState<String>): String {
    return notes.value
}

private fun setNotes(notes: MutableState<String>, value: String) {
    notes.value = value
}

private fun sourceOf(source: MutableState<String>): String {
    return source.value
}

private fun setSource(source: MutableState<String>, value: String) {
    source.value = value
}

private fun aliasesOf(aliases: MutableState<String>): String {
    return aliases.value
}

private fun setAliases(aliases: MutableState<String>, value: String) {
    aliases.value = value
}

private fun statusOf(status: MutableState<String>): String {
    return status.value
}

private fun setStatus(status: MutableState<String>, value: String) {
    status.value = value
}

private fun proceedingOf(proceeding: MutableState<String>): String {
    return proceeding.value
}

private fun setProceeding(proceeding: MutableState<String>, value: String) {
    proceeding.value = value
}

private fun proceedingTouchedOf(proceedingTouched: MutableState<Boolean>): Boolean {
    return proceedingTouched.value
}

private fun setProceedingTouched(proceedingTouched: MutableState<Boolean>, value: Boolean) {
    proceedingTouched.value = value
}

private fun rolesOf(roles: MutableState<Map<String, String>>): Map<String, String> {
    return roles.value
}

private fun setRoles(roles: MutableState<Map<String, String>>, value: Map<String, String>) {
    roles.value = value
}

private fun appliedPreviewOf(appliedPreview: MutableState<String>): String {
    return appliedPreview.value
}

private fun setAppliedPreview(appliedPreview: MutableState<String>, value: String) {
    appliedPreview.value = value
}

private fun importCalendarOf(importCalendar: MutableState<Boolean>): Boolean {
    return importCalendar.value
}

private fun setImportCalendar(importCalendar: MutableState<Boolean>, value: Boolean) {
    importCalendar.value = value
}

private fun customOf(custom: MutableState<Map<String, String>>): Map<String, String> {
    return custom.value
}

private fun setCustom(custom: MutableState<Map<String, String>>, value: Map<String, String>) {
    custom.value = value
}

/**
 * This takes a snapshot of every editor field at the time of the call. Later edits to the states
 * are not reflected until it is called again.
 */
private fun courtDraft(
    title: MutableState<String>,
    number: MutableState<String>,
    court: MutableState<String>,
    instance: MutableState<String>,
    aliases: MutableState<String>,
    roles: MutableState<Map<String, String>>,
    notes: MutableState<String>,
    source: MutableState<String>,
    status: MutableState<String>,
    proceeding: MutableState<String>,
    custom: MutableState<Map<String, String>>,
    appliedPreview: MutableState<String>,
    importCalendar: MutableState<Boolean>,
    proceedingTouched: MutableState<Boolean>,
): String = encodeCourtDraft(
    CourtDraftRecovery(
        fields = CourtDraftFields(
            titleOf(title) ,
            numberOf(number) ,
            courtOf(court) ,
            instanceOf(instance) ,
            aliasesOf(aliases) ,
            rolesOf(roles),
        ),
        notes = notesOf(notes)
,
        source = sourceOf(source)
,
        status = statusOf(status)
,
        proceeding = proceedingOf(proceeding)
,
        custom = customOf(custom)
,
        appliedPreview = appliedPreviewOf(appliedPreview)
,
        importCalendar = importCalendarOf(importCalendar)
,
        proceedingTouched = proceedingTouchedOf(proceedingTouched)
,
    ),
)

/**
 * This reads longValue directly, so the revision is read as a primitive Long.
 */
private fun baseRevisionOf(baseRevision: MutableLongState): Long {
    return baseRevision.longValue
}

/**
 * The signature is the record's toString followed by the map's string form, for example
 * "<record>{a=1}". It changes whenever any property printed by toString or any raw custom value
 * changes.
 */
private fun createInitialSignature(initial: Map<String, FieldValueData>, record: CaseRecord): MutableState<String> {
    return mutableStateOf(
        record.toString() + initial.mapValues { (_, value) -> rawFieldValue(value) },
    )
}

private fun initialSignatureOf(initialSignature: MutableState<String>): String {
    return initialSignature.value
}

private fun saveCase(
    vm: TalsanorViewModel,
    record: CaseRecord,
    state: ScreenState,
    custom: MutableState<Map<String, String>>,
    initial: Map<String, FieldValueData>,
    definitions: List<CustomFieldDefinition>,
    draft: CaseRecord,
    appliedPreview: MutableState<String>,
    importCalendar: MutableState<Boolean>,
    proceedingTouched: MutableState<Boolean>,
    preview: CourtPreviewUi?,
) {
    // Any exception raised while converting the custom values or scheduling the save is shown as
    // an error for this workspace instead of propagating. A null message falls back to the generic
    // prompt about the additional fields.
    try {
        val values = typedCustomValues(definitions, customOf(custom), initial)
        // The court preview is only imported for a new case whose applied preview is ready.
        val selected = preview?.takeIf {
            // A preview whose requestId differs from the applied one is not imported, even when it
            // is ready.
            it.ready && it.requestId == appliedPreviewOf(appliedPreview) &&
                importCalendarOf(importCalendar) && record.revision == 0L
        }
        // Once the user has edited the proceeding, the choice stays MANUAL. Otherwise the
        // repository is allowed to choose the proceeding.
        val choice = if (proceedingTouchedOf(proceedingTouched)) ProceedingChoice.MANUAL else ProceedingChoice.AUTO
        // The key is scoped to this case's id, so saves of different cases use different keys.
        vm.saveThen("case/${record.id}", state.workspaceKey) { repository ->
            repository.saveCase(draft, values, choice, selected)
        }
    } catch (e: Exception) {
        vm.showError(e.message ?: "Проверьте дополнительные поля.", state.workspaceKey)
    }
}
