package ru.talsanor.cases.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.UriHandler
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.input.KeyboardType
import ru.talsanor.cases.domain.AppSnapshot
import ru.talsanor.cases.domain.CASE_INSTANCES
import ru.talsanor.cases.domain.CaseRecord
import ru.talsanor.cases.domain.PARTY_LABELS
import ru.talsanor.cases.domain.ProceedingOrigin
import ru.talsanor.cases.domain.ProceedingType
import ru.talsanor.cases.domain.WorkStatus
import ru.talsanor.cases.domain.activePartyRoles
import ru.talsanor.cases.domain.initialProceedingType
import ru.talsanor.cases.domain.proceedingNumberHint

// Body of the case editor form: title, number, source, court, instance, status,
// proceeding, participants, aliases, notes and custom fields.
@Composable
private fun ColumnScope.caseEditorContent(
    titleState: MutableState<String>,
    numberState: MutableState<String>,
    uriHandler: UriHandler,
    vm: TalsanorViewModel,
    state: ScreenState,
    sourceState: MutableState<String>,
    initial: CaseRecord,
    preview: CourtPreviewUi?,
    courtState: MutableState<String>,
    instanceState: MutableState<String>,
    aliasesState: MutableState<String>,
    rolesState: MutableState<Map<String, String>>,
    notesState: MutableState<String>,
    statusState: MutableState<String>,
    proceedingState: MutableState<String>,
    customState: MutableState<Map<String, String>>,
    appliedPreviewState: MutableState<Boolean>,
    importCalendarState: MutableState<Boolean>,
    proceedingTouchedState: MutableState<Boolean>,
    snapshot: AppSnapshot,
    definitions: List<CustomFieldDefinition>,
    initialCustom: Map<String, String>,
    generatedSource: String?,
) {
    OutlinedTextField(titleState.value, { titleState.value = it }, Modifier.fillMaxWidth().testTag("case_title"), label = { Text("Название дела") }, minLines = 2)
    OutlinedTextField(numberState.value, { numberState.value = it }, Modifier.fillMaxWidth().testTag("case_number"), label = { Text("Номер дела") })
    // The number hint is shown only while no proceeding type is chosen. Picking any type hides it.
    if (proceedingState.value == ProceedingType.UNSPECIFIED.name) {
        val hint = proceedingNumberHint(numberState.value)
        if (hint == null) Unit else Text(hint, Modifier.testTag("case_number_hint"), style = MaterialTheme.typography.bodySmall)
    }
    KadNumberLink(numberState.value, "case_kad_number_link") { value -> openKadLink(this, uriHandler, vm, state, value) }
    OutlinedTextField(sourceState.value, { sourceState.value = it }, Modifier.fillMaxWidth().testTag("case_source_url"), label = { Text("Ссылка суда или номер дела") },
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri))
    // Filling from a court source is offered only while initial.revision is 0. Records with a
    // nonzero revision never show this block.
    if (initial.revision == 0L) {
        // Falls back to the generated source when the field is left blank
        val loadUrl = sourceState.value.trim().ifBlank { generatedSource.orEmpty() }
        CourtSourceButton(state, loadUrl, preview != null && preview.active, "Заполнить по ссылке", "case_fill_source") {
            fillFromSource(
                loadUrl, vm, initial, state, sourceState, titleState, numberState, courtState, instanceState,
                aliasesState, rolesState, notesState, statusState, proceedingState, customState,
                appliedPreviewState, importCalendarState, proceedingTouchedState,
            )
        }
        Text("Загрузка выполняется сервером. Можно указать ссылку суда или номер арбитражного дела. Ручной учёт работает без сети.",
            color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
        preview?.let { ui ->
            Text(ui.status, Modifier.testTag("court_preview_status"), style = MaterialTheme.typography.labelLarge)
            ui.error?.let { Information(it, true) }
            if (ui.active) Text("Можно продолжить заполнение вручную. Введённые поля не будут заменены ответом суда.", style = MaterialTheme.typography.bodySmall)
            if (ui.ready) {
                Text("Получено событий: ${ui.eventCount}; заседаний: ${ui.hearingCount}. Заполнены только свободные поля.", style = MaterialTheme.typography.bodySmall)
                ui.message?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
                if (ui.hasCalendar) Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    Checkbox(checked = importCalendarState.value, onCheckedChange = { importCalendarState.value = it }, modifier = Modifier.testTag("court_import_events"))
                    Text("После сохранения добавить полученные заседания и события", Modifier.weight(1f))
                } else Information("Ответ не содержит полного календаря. Заседания не будут созданы из неполных сведений.")
            }
        }
    }
    CourtNameField(
        query = courtState.value,
        onQueryChange = { courtState.value = it },
        commonSuggestions = snapshot.cases.filter { !it.deleted }.map { it.court } + snapshot.hearings.filter { !it.deleted }.map { it.court },
    )
    // An empty string stands for an instance that is not specified.
    ChoiceField("Инстанция", instanceState.value, listOf("" to "Не указана") + CASE_INSTANCES.map { it to it }) { instanceState.value = it }
    ChoiceField("Статус моей работы", statusState.value, WorkStatus.entries.map { it.name to it.label }) { statusState.value = it }
    // Any manual pick marks the proceeding as touched. That switches the hint below to its first
    // branch, whatever the stored origin is.
    ChoiceField("Вид судопроизводства", proceedingState.value, ProceedingType.entries.map { it.name to it.label }) {
        proceedingTouchedState.value = true
        proceedingState.value = it
    }
    Text(
        when {
            proceedingTouchedState.value -> "Ваш выбор сохранится при обновлении дела и изменении номера."
            initial.revision == 0L || initial.proceedingAssignment.origin == ProceedingOrigin.UNASSIGNED ->
                "Вид определяется один раз по полному номеру. Его можно выбрать вручную."
            initial.proceedingAssignment.origin == ProceedingOrigin.NUMBER_RULE ->
                "Ранее определён по номеру ${initial.proceedingAssignment.number.orEmpty()}. Можно изменить вручную."
            initial.proceedingAssignment.origin == ProceedingOrigin.MANUAL -> "Вид выбран вручную и не меняется автоматически."
            else -> "Ранее сохранённый вид не меняется автоматически."
        },
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodySmall,
    )
    // Re-deriving the type from the number is offered only for records with a nonzero revision
    // that already have an assigned origin. The button appears only when the current number yields
    // a type.
    if (initial.revision > 0 && initial.proceedingAssignment.origin != ProceedingOrigin.UNASSIGNED) {
        initialProceedingType(numberState.value)?.let { type ->
            TextButton({
                // This sets the same touched flag as a manual pick, so the derived type is handled
                // like a user choice.
                proceedingState.value = type.name
                proceedingTouchedState.value = true
            }, Modifier.testTag("case_apply_number_type")) { Text("Применить по номеру") }
            Text("Существующий выбор изменится только после сохранения.", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
        }
    }
    SectionTitle("Участники")
    // valueOf throws if proceedingState holds anything but a ProceedingType name, so every writer
    // of that state must store an enum name, as the choice field and the number button do.
    val active = activePartyRoles(ProceedingType.valueOf(proceedingState.value))
    // Roles active for the current proceeding come first, followed by any other role that already
    // has a non-blank value. A filled participant therefore stays editable after the proceeding
    // type changes. distinct() keeps a role that is both active and filled from appearing twice.
    val participantKeys = (active + rolesState.value.filterValues { it.isNotBlank() }.keys).distinct()
    participantKeys.forEach { key ->
        OutlinedTextField(rolesState.value[key].orEmpty(), { setRoleValue(key, rolesState, it) }, Modifier.fillMaxWidth(),
            label = { Text(PARTY_LABELS[key] ?: key) }, supportingText = { Text("Например, ООО «Ромашка», Иванов Иван") }, minLines = 2)
    }
    SectionTitle("Ссылка и сведения")
    OutlinedTextField(aliasesState.value, { aliasesState.value = it }, Modifier.fillMaxWidth(), label = { Text("Дополнительные номера на кнопках") },
        supportingText = { Text("Номера через запятую будут доступны кнопками для перехода к делу.") })
    OutlinedTextField(notesState.value, { notesState.value = it }, Modifier.fillMaxWidth(), label = { Text("Внутренние сведения") }, minLines = 4)
    if (definitions.isNotEmpty()) {
        SectionTitle("Дополнительные поля")
        // Each edit writes a new map into customState so the form reflects the change.
        CustomFieldsEditor(definitions, customState.value, initialCustom, snapshot.profile.defaultTimezone) { id, value ->
            customState.value = customState.value.changed(id, value)
        }
    }
}
