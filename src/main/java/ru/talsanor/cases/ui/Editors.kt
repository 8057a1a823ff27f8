/*
 * Provides the Compose editor screens for cases, hearings, case events, the profile and custom
 * field definitions. Each editor keeps its form fields in rememberSaveable MutableState holders
 * keyed by the record id. It computes a dirty flag by comparing the current values with the stored
 * record, and it hands EditorScaffold an onSave lambda. The save helpers read the holders and
 * build a copy of the record, converting raw custom values through typedCustomValues, then call
 * vm.saveThen; any exception is shown through vm.showError. The case editor also works with a
 * server court preview: it can recover a saved draft, merges a ready preview once, persists the
 * draft after edits settle and can import calendar entries on save.
 */
package ru.talsanor.cases.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.AssistChip
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.Checkbox
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.platform.UriHandler
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import kotlinx.coroutines.delay
import ru.talsanor.cases.domain.AppSnapshot
import ru.talsanor.cases.domain.CASE_INSTANCES
import ru.talsanor.cases.domain.CaseEventRecord
import ru.talsanor.cases.domain.CaseEventStatus
import ru.talsanor.cases.domain.CaseRecord
import ru.talsanor.cases.domain.ChoiceOption
import ru.talsanor.cases.domain.FieldDefinition
import ru.talsanor.cases.domain.FieldScope
import ru.talsanor.cases.domain.FieldType
import ru.talsanor.cases.domain.FieldValueData
import ru.talsanor.cases.domain.HearingRecord
import ru.talsanor.cases.domain.HearingStatus
import ru.talsanor.cases.domain.PARTY_LABELS
import ru.talsanor.cases.domain.ProceedingChoice
import ru.talsanor.cases.domain.ProceedingOrigin
import ru.talsanor.cases.domain.ProceedingType
import ru.talsanor.cases.domain.ProfileRecord
import ru.talsanor.cases.domain.Schedule
import ru.talsanor.cases.domain.ValidationException
import ru.talsanor.cases.domain.WorkStatus
import ru.talsanor.cases.domain.activePartyRoles
import ru.talsanor.cases.domain.displaySchedule
import ru.talsanor.cases.domain.initialProceedingType
import ru.talsanor.cases.domain.newId
import ru.talsanor.cases.domain.proceedingNumberHint

// Trimmed, non-empty, distinct lines of a multi-line text field.
private fun lines(value: String): List<String> =
    value.lines().map { it.trim() }.filter { it.isNotEmpty() }.distinct()

/**
 * Builds a fresh copy with one entry replaced or added and leaves the receiver untouched. For
 * example, {a=1}.changed("b", "2") gives {a=1, b=2}, and changed("a", "3") gives {a=3}. Callers
 * assign the result back to a MutableState so the new map replaces the old one.
 */
private fun Map<String, String>.changed(key: String, value: String): Map<String, String> =
    toMutableMap().apply { put(key, value) }.toMap()

/**
 * Case editor. It seeds the form from a recovered court draft or from the record, and keeps the
 * proceeding type derived from the number until the user picks one. It merges a ready court
 * preview into a new case once and saves the draft after a 250 ms pause. It builds a draft
 * CaseRecord on every recomposition, derives dirty from a string signature, and saves through
 * saveCase.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CaseEditor(record: CaseRecord, snapshot: AppSnapshot, state: ScreenState, vm: TalsanorViewModel, onBack: () -> Unit) {
    // Passed down to caseEditorContent, which opens the case-number link through it.
    val uriHandler = LocalUriHandler.current
    // A new case may resume from the draft stored with its latest court preview request.
    val recovery = remember(record.id) {
        // Only a case that has never been saved (revision 0) looks for a draft; an existing case
        // always starts from its stored record. lastOrNull takes the last matching preview request
        // in list order, and decodeCourtDraft receives null when there is none.
        if (record.revision == 0L) {
            decodeCourtDraft(
                snapshot.courtRequests
                    .lastOrNull { it.caseId == record.id && it.kind == "preview" }
                    ?.draftJson
            )
        } else null
    }
    // Every field below follows the same pattern: recovered draft value first, record value
    // otherwise. rememberSaveable(record.id) keeps typed text across configuration changes and
    // starts over when a different case is opened.
    val titleState = rememberSaveable(record.id) { mutableStateOf(recovery?.fields?.title ?: record.title) }
    var title by titleState
    val numberState = rememberSaveable(record.id) { mutableStateOf(recovery?.fields?.number ?: record.number) }
    var number by numberState
    // Recomputed from the current number on every recomposition. It is the fallback load URL when
    // the source field is blank.
    val generatedSource = kadNumberUrl(number)
    val courtState = rememberSaveable(record.id) { mutableStateOf(recovery?.fields?.court ?: record.court) }
    var court by courtState
    val instanceState = rememberSaveable(record.id) { mutableStateOf(recovery?.fields?.instance ?: record.instance) }
    var instance by instanceState
    val notesState = rememberSaveable(record.id) { mutableStateOf(recovery?.notes ?: record.notes) }
    var notes by notesState
    // A missing stored source becomes an empty string for editing; when the draft is built, a
    // blank value turns back into null.
    val sourceUrlState = rememberSaveable(record.id) { mutableStateOf(recovery?.source ?: record.sourceUrl.orEmpty()) }
    var sourceUrl by sourceUrlState
    // The stored list of aliases is edited as newline-joined text. lines() converts it back, so
    // blank and repeated lines collapse.
    val aliasesState = rememberSaveable(record.id) { mutableStateOf(recovery?.fields?.aliases ?: record.numberAliases.joinToString("\n")) }
    var aliases by aliasesState
    // Status and proceeding are held as enum names so they can be saved as plain strings; valueOf
    // turns them back when the draft is built.
    val statusState = rememberSaveable(record.id) { mutableStateOf(recovery?.status ?: record.workStatus.name) }
    var status by statusState
    val proceedingState = rememberSaveable(record.id) { mutableStateOf(recovery?.proceeding ?: record.proceedingType.name) }
    var proceeding by proceedingState
    // Set once the user picks a proceeding type by hand. It stops the number-based derivation,
    // makes the form dirty and makes the save use ProceedingChoice.MANUAL.
    val proceedingTouchedState = rememberSaveable(record.id) { mutableStateOf(recovery?.proceedingTouched ?: false) }
    var proceedingTouched by proceedingTouchedState
    // Until the user picks a proceeding, derive it from the case number.
    LaunchedEffect(number, proceedingTouched, record.proceedingAssignment.origin) {
        // A new case, or a saved case whose assignment is still UNASSIGNED, is recomputed. If
        // initialProceedingType finds nothing, the type falls back to UNSPECIFIED. An existing
        // case with any other origin keeps its saved type even when the number changes.
        if (!proceedingTouched && (record.revision == 0L || record.proceedingAssignment.origin == ProceedingOrigin.UNASSIGNED)) {
            proceeding = (initialProceedingType(number) ?: ProceedingType.UNSPECIFIED).name
        }
    }
    // Merges the named party roles with the plaintiffs and defendants lists into one map of
    // multi-line texts. Because the right side of + wins, the dedicated lists override any
    // plaintiffs or defendants keys in partyRoles. For example, plaintiffs ["A", "B"] becomes
    // "A\nB".
    val rolesState = rememberSaveable(record.id) {
        mutableStateOf(recovery?.fields?.roles ?: (record.partyRoles + mapOf(
            "plaintiffs" to record.plaintiffs,
            "defendants" to record.defendants
        )).mapValues { (_, people) -> people.joinToString("\n") })
    }
    var roles by rolesState
    // Id of the preview request whose data has already been merged into the form. It stops a
    // second merge of the same preview, and saveCase imports the calendar only from this request.
    val appliedPreviewIdState = rememberSaveable(record.id) { mutableStateOf<String?>(recovery?.appliedRequestId) }
    var appliedPreviewId by appliedPreviewIdState
    // Calendar import starts enabled; the checkbox shown with a ready preview can turn it off.
    val importCalendarState = rememberSaveable(record.id) { mutableStateOf(recovery?.importCalendar ?: true) }
    var importCalendar by importCalendarState
    val preview = state.sync.courtPreviews[record.id]
        ?.takeIf { it.requestedUrl == sourceUrl.trim() || it.sourceUrl == sourceUrl.trim() }
    // Pulled out as plain values so the effect below restarts when the preview changes request or
    // becomes ready.
    val previewRequestId = preview?.requestId
    val previewReady = preview?.ready
    LaunchedEffect(previewRequestId, previewReady, sourceUrl) {
        // Merges only for a new case, only once the preview is ready, and only if this request has
        // not been applied yet.
        if (record.revision == 0L && preview != null && preview.ready && appliedPreviewId != preview.requestId) {
            // fillEmptyCourtFields receives the current form values and returns the merged set.
            // All six fields below then take its result.
            val next = fillEmptyCourtFields(
                CourtDraftFields(title, number, court, instance, aliases, roles),
                preview
            )
            title = next.title
            number = next.number
            court = next.court
            instance = next.instance
            aliases = next.aliases
            roles = next.roles
            // Recorded last, after the fields are written, so later recompositions and the draft
            // saved below see this request as already merged.
            appliedPreviewId = preview.requestId
        }
    }
    // Only case-scope definitions that are not deleted get editors and take part in the save.
    val definitions = snapshot.definitions.filter { it.scope == FieldScope.CASE && !it.deleted }
    // Typed stored values for this case. They are converted to raw strings for editing and back to
    // typed values by typedCustomValues on save.
    val originalValues = snapshot.valuesFor(FieldScope.CASE, record.id)
    // Raw custom values keyed like originalValues; CustomFieldsEditor replaces one entry at a
    // time.
    val customState = rememberSaveable(record.id) {
        mutableStateOf(recovery?.custom ?: originalValues.mapValues { rawFieldValue(it.value) })
    }
    var custom by customState
    // Snapshots every editable value into the same structure that recovery was decoded from, so a
    // later visit can restore the whole form, including the applied request and the touched flag.
    fun courtDraft() = CourtDraftRecovery(
        fields = CourtDraftFields(title, number, court, instance, aliases, roles),
        notes = notes,
        source = sourceUrl,
        status = status,
        proceeding = proceeding,
        custom = custom,
        appliedRequestId = appliedPreviewId,
        importCalendar = importCalendar,
        proceedingTouched = proceedingTouched
    )
    // The keys include every editable value, so each edit cancels the running coroutine during its
    // delay and starts a new one. Typing five characters 100 ms apart therefore leads to a single
    // save, 250 ms after the last keystroke.
    LaunchedEffect(
        record.id, preview?.requestId, title, number, court, instance, aliases, roles, notes, sourceUrl,
        status, proceeding, proceedingTouched, custom, appliedPreviewId, importCalendar
    ) {
        val requestId = preview?.requestId
        // A draft is stored only for a new case that already has a preview request, and it is
        // attached to that request's id.
        if (record.revision == 0L && requestId != null) {
            // Debounce: persist the draft only after edits settle.
            delay(250L)
            vm.saveCourtDraft(record.id, requestId, encodeCourtDraft(courtDraft()), state.workspaceKey)
        }
    }
    // Captured once per case id. If a newer record with the same id arrives while editing, the
    // draft still carries the revision the edit started from.
    var baseRevision by rememberSaveable(record.id) { mutableLongStateOf(record.revision) }
    // The record as it would be saved. Blank source becomes null; the plaintiffs and defendants
    // texts go to their own lists; every other role goes to partyRoles. Each multi-line text is
    // split by lines() into trimmed, distinct, non-empty entries.
    val draft = record.copy(
        revision = baseRevision,
        title = title,
        number = number,
        court = court,
        instance = instance,
        notes = notes,
        sourceUrl = sourceUrl.ifBlank { null },
        plaintiffs = lines(roles["plaintiffs"].orEmpty()),
        defendants = lines(roles["defendants"].orEmpty()),
        numberAliases = lines(aliases),
        workStatus = WorkStatus.valueOf(status),
        proceedingType = ProceedingType.valueOf(proceeding),
        partyRoles = roles.filterKeys { it != "plaintiffs" && it != "defendants" }.mapValues { (_, value) -> lines(value) }
    )
    // Captured once per case: the record's text form followed by its raw custom values. Because
    // draft is a copy of the same record, an untouched form renders the same string.
    val initialSignature by rememberSaveable(record.id) {
        mutableStateOf("$record${originalValues.mapValues { rawFieldValue(it.value) }}")
    }
    // Normalization makes some edits invisible. Aliases "A\n\nA" reduce to ["A"], so if the record
    // already holds ["A"] the form stays clean. A touched proceeding counts as dirty on its own,
    // because saving would switch the choice to MANUAL.
    val dirty = proceedingTouched || "$draft$custom" != initialSignature
    EditorScaffold(if (record.revision == 0L) "Новое дело" else "Изменить дело", dirty, state.saving, state.error, onBack, {
        // All holders are passed rather than values, so saveCase reads the state current at the
        // moment of the tap.
        saveCase(vm, record, state, customState, originalValues, definitions, draft, appliedPreviewIdState, importCalendarState, proceedingTouchedState, preview)
    }, "case_save") {
        // The content receives the MutableState holders themselves and writes user input straight
        // into them.
        caseEditorContent(
            titleState, numberState, uriHandler, vm, state, sourceUrlState, record, preview, courtState, instanceState,
            aliasesState, rolesState, notesState, statusState, proceedingState, customState, appliedPreviewIdState,
            importCalendarState, proceedingTouchedState, snapshot, definitions, originalValues, generatedSource,
        )
    }
}

/**
 * Plain read and write helpers over the holders; each exposes .value and nothing more.
 */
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

private fun appliedPreviewOf(appliedPreview: MutableState<String?>): String? {
    return appliedPreview.value
}

private fun setAppliedPreview(appliedPreview: MutableState<String?>, value: String?) {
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
 * Encodes the same CourtDraftRecovery as CaseEditor's local courtDraft, but reads the holders
 * directly. loadCourtPreview calls it after updating the source, so the draft sent with a request
 * includes the URL being loaded.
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
    appliedPreview: MutableState<String?>,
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
        appliedRequestId = appliedPreviewOf(appliedPreview)
,
        importCalendar = importCalendarOf(importCalendar)
,
        proceedingTouched = proceedingTouchedOf(proceedingTouched)
,
    ),
)

private fun baseRevisionOf(baseRevision: MutableLongState): Long {
    return baseRevision.longValue
}

/**
 * Builds the same signature text as CaseEditor's initialSignature: the record's string form
 * followed by its raw custom values.
 */
private fun createInitialSignature(initial: Map<String, FieldValueData>, record: CaseRecord): MutableState<String> {
    return mutableStateOf(
        record.toString() + initial.mapValues { (_, value) -> rawFieldValue(value) },
    )
}

private fun initialSignatureOf(initialSignature: MutableState<String>): String {
    return initialSignature.value
}

/**
 * Converts the raw custom values, picks the preview whose calendar should be imported, decides
 * whether the proceeding type was chosen automatically or manually, and hands all of it to
 * repository.saveCaseDraft through vm.saveThen under the case route.
 */
private fun saveCase(
    vm: TalsanorViewModel,
    record: CaseRecord,
    state: ScreenState,
    custom: MutableState<Map<String, String>>,
    initial: Map<String, FieldValueData>,
    definitions: List<FieldDefinition>,
    draft: CaseRecord,
    appliedPreview: MutableState<String?>,
    importCalendar: MutableState<Boolean>,
    proceedingTouched: MutableState<Boolean>,
    preview: CourtPreviewUi?,
) {
    try {
        // Throws on values it cannot convert; the catch below shows the exception's message, or a
        // prompt to check the additional fields when there is none.
        val values = typedCustomValues(definitions, customOf(custom), initial)
        // The court preview is only imported for a new case whose applied preview is ready.
        val selected = preview?.takeIf {
            it.ready && it.requestId == appliedPreviewOf(appliedPreview) &&
                importCalendarOf(importCalendar) && record.revision == 0L
        }
        // AUTO means the type came from the number rule or was never set, and MANUAL means the
        // user picked it. The repository receives this along with the draft.
        val choice = if (proceedingTouchedOf(proceedingTouched)) ProceedingChoice.MANUAL else ProceedingChoice.AUTO
        vm.saveThen("case/${record.id}", state.workspaceKey) { repository ->
            repository.saveCaseDraft(selected, draft, values, choice)
        }
    } catch (e: Exception) {
        // Reports the failure in this workspace; the form keeps its values so the user can correct
        // them.
        vm.showError(e.message ?: "Проверьте дополнительные поля.", state.workspaceKey)
    }
}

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
    appliedPreviewState: MutableState<String?>,
    importCalendarState: MutableState<Boolean>,
    proceedingTouchedState: MutableState<Boolean>,
    snapshot: AppSnapshot,
    definitions: List<FieldDefinition>,
    initialCustom: Map<String, FieldValueData>,
    generatedSource: String?,
) {
    // Each field writes straight into its holder, so CaseEditor's draft, dirty flag and effects
    // recompute on every keystroke.
    OutlinedTextField(titleState.value, { titleState.value = it }, Modifier.fillMaxWidth().testTag("case_title"), label = { Text("Название дела") }, minLines = 2)
    OutlinedTextField(numberState.value, { numberState.value = it }, Modifier.fillMaxWidth().testTag("case_number"), label = { Text("Номер дела") })
    // The number hint appears only while no proceeding type is set, and only if
    // proceedingNumberHint returns text for the current number.
    if (proceedingState.value == ProceedingType.UNSPECIFIED.name) {
        val hint = proceedingNumberHint(numberState.value)
        if (hint == null) Unit else Text(hint, Modifier.testTag("case_number_hint"), style = MaterialTheme.typography.bodySmall)
    }
    // Opening the link goes through openExternalLink, so a failure to launch a browser becomes an
    // error message rather than a crash.
    KadNumberLink(numberState.value, "case_kad_number_link") { value -> openExternalLink(this, uriHandler, vm, state, value) }
    OutlinedTextField(sourceState.value, { sourceState.value = it }, Modifier.fillMaxWidth().testTag("case_source_url"), label = { Text("Ссылка суда или номер дела") },
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri))
    // Loading from the court is offered only for a case that has not been saved yet.
    if (initial.revision == 0L) {
        // Falls back to the generated source when the field is left blank
        val loadUrl = sourceState.value.trim().ifBlank { generatedSource.orEmpty() }
        // Receives whether this case's preview is active and, on tap, calls loadCourtPreview with
        // the chosen URL and the full form state.
        CourtSourceButton(state, loadUrl, preview != null && preview.active, "Заполнить по ссылке", "case_fill_source") {
            loadCourtPreview(
                loadUrl, vm, initial, state, sourceState, titleState, numberState, courtState, instanceState,
                aliasesState, rolesState, notesState, statusState, proceedingState, customState,
                appliedPreviewState, importCalendarState, proceedingTouchedState,
            )
        }
        Text("Загрузка выполняется сервером. Можно указать ссылку суда или номер арбитражного дела. Ручной учёт работает без сети.",
            color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
        // Status, error and results of the matching preview; nothing appears while there is none.
        preview?.let { ui ->
            Text(ui.status, Modifier.testTag("court_preview_status"), style = MaterialTheme.typography.labelLarge)
            ui.error?.let { Information(it, true) }
            if (ui.active) Text("Можно продолжить заполнение вручную. Введённые поля не будут заменены ответом суда.", style = MaterialTheme.typography.bodySmall)
            if (ui.ready) {
                Text("Получено событий: ${ui.eventCount}; заседаний: ${ui.hearingCount}. Заполнены только свободные поля.", style = MaterialTheme.typography.bodySmall)
                ui.message?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
                // The import checkbox is shown only for a complete calendar; its value decides in
                // saveCase whether a preview is passed for import.
                if (ui.hasCalendar) Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    Checkbox(checked = importCalendarState.value, onCheckedChange = { importCalendarState.value = it }, modifier = Modifier.testTag("court_import_events"))
                    Text("После сохранения добавить полученные заседания и события", Modifier.weight(1f))
                } else Information("Ответ не содержит полного календаря. Заседания не будут созданы из неполных сведений.")
            }
        }
    }
    // Suggests court names taken from every non-deleted case and hearing.
    CourtNameField(
        value = courtState.value,
        onValueChange = { courtState.value = it },
        personal = snapshot.cases.filter { !it.deleted }.map { it.court } + snapshot.hearings.filter { !it.deleted }.map { it.court },
    )
    // The first option, an empty value labelled "Не указана", clears the instance; the others use
    // each instance string as both value and label.
    ChoiceField("Инстанция", instanceState.value, listOf("" to "Не указана") + CASE_INSTANCES.map { it to it }) { instanceState.value = it }
    ChoiceField("Статус моей работы", statusState.value, WorkStatus.entries.map { it.name to it.label }) { statusState.value = it }
    // Marks the choice as manual before storing it, so the derivation effect in CaseEditor stops
    // overwriting it.
    ChoiceField("Вид судопроизводства", proceedingState.value, ProceedingType.entries.map { it.name to it.label }) {
        proceedingTouchedState.value = true
        proceedingState.value = it
    }
    // Explains how the type will be kept: a manual choice first, then auto-derivation for new or
    // unassigned cases, then the origin stored with the case.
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
    // For a saved case with an assigned type, offers to reapply the number rule; the button
    // appears only when initialProceedingType recognises the current number.
    if (initial.revision > 0 && initial.proceedingAssignment.origin != ProceedingOrigin.UNASSIGNED) {
        initialProceedingType(numberState.value)?.let { type ->
            TextButton({
                // Also sets the touched flag, so the applied type is saved as a MANUAL choice.
                proceedingState.value = type.name
                proceedingTouchedState.value = true
            }, Modifier.testTag("case_apply_number_type")) { Text("Применить по номеру") }
            Text("Существующий выбор изменится только после сохранения.", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
        }
    }
    SectionTitle("Участники")
    // Shows the roles active for the selected proceeding plus any role that already holds text.
    // Text typed under a role stays visible after switching to a proceeding where that role is
    // inactive.
    val active = activePartyRoles(ProceedingType.valueOf(proceedingState.value))
    // distinct keeps first occurrences, so active roles come first in their own order. For
    // example, with active [plaintiffs, defendants] and a filled third role, the form shows three
    // fields.
    val participantKeys = (active + rolesState.value.filterValues { it.isNotBlank() }.keys).distinct()
    participantKeys.forEach { key ->
        OutlinedTextField(rolesState.value[key].orEmpty(), { rolesState.updateRole(key, it) }, Modifier.fillMaxWidth(),
            label = { Text(PARTY_LABELS[key] ?: key) }, supportingText = { Text("Например, ООО «Ромашка», Иванов Иван") }, minLines = 2)
    }
    SectionTitle("Ссылка и сведения")
    // The text is split by lines() when the draft is built, so each non-empty line becomes one
    // alias.
    OutlinedTextField(aliasesState.value, { aliasesState.value = it }, Modifier.fillMaxWidth(), label = { Text("Дополнительные номера на кнопках") },
        supportingText = { Text("Номера через запятую будут доступны кнопками для перехода к делу.") })
    OutlinedTextField(notesState.value, { notesState.value = it }, Modifier.fillMaxWidth(), label = { Text("Внутренние сведения") }, minLines = 4)
    // Custom fields appear only when there are definitions; each edit replaces one raw entry
    // through changed.
    if (definitions.isNotEmpty()) {
        SectionTitle("Дополнительные поля")
        CustomFieldsEditor(definitions, customState.value, initialCustom, snapshot.profile.defaultTimezone) { id, value ->
            customState.value = customState.value.changed(id, value)
        }
    }
}

// Opens the link in the external browser and reports an error if that fails.
private fun openExternalLink(
    scope: ColumnScope,
    uriHandler: UriHandler,
    vm: TalsanorViewModel,
    state: ScreenState,
    url: String,
) {
    // runCatching turns any exception from openUri into the error message in the current
    // workspace.
    runCatching { uriHandler.openUri(url) }
        .onFailure { vm.showError("Не удалось открыть ссылку во внешнем браузере.", state.workspaceKey) }
}

// Stores the URL as the source and asks the view model for a court preview of the current draft.
private fun loadCourtPreview(
    loadUrl: String,
    vm: TalsanorViewModel,
    record: CaseRecord,
    state: ScreenState,
    source: MutableState<String>,
    title: MutableState<String>,
    number: MutableState<String>,
    court: MutableState<String>,
    instance: MutableState<String>,
    aliases: MutableState<String>,
    roles: MutableState<Map<String, String>>,
    notes: MutableState<String>,
    status: MutableState<String>,
    proceeding: MutableState<String>,
    custom: MutableState<Map<String, String>>,
    appliedPreview: MutableState<String?>,
    importCalendar: MutableState<Boolean>,
    proceedingTouched: MutableState<Boolean>,
) {
    // Writes the URL into the field first, so the field holds the exact text that was requested.
    // The preview lookup in CaseEditor compares against that text, and the draft below carries it.
    source.value = loadUrl
    // Sends the case id, the URL, the encoded draft and the workspace key; the preview result
    // arrives later through state.sync.courtPreviews.
    vm.previewCourt(
        record.id,
        loadUrl,
        courtDraft(
            title, number, court, instance, aliases, roles, notes, source,
            status, proceeding, custom, appliedPreview, importCalendar, proceedingTouched,
        ),
        state.workspaceKey,
    )
}

// Replaces the entry for the given role in the roles map.
private fun MutableState<Map<String, String>>.updateRole(role: String, text: String) {
    // Assigning a new map replaces the holder's value, which recomposes the participant fields.
    value = value.changed(role, text)
}

/**
 * Hearing editor. It holds each field in a saveable holder and derives dirty by comparing every
 * field and the raw custom values with the record. It saves through hearingEditorSave, but a saved
 * hearing that is moved earlier or newly cancelled first opens a confirmation dialog.
 */
@Composable fun HearingEditor(record:HearingRecord,snapshot:AppSnapshot,state:ScreenState,vm:TalsanorViewModel,onBack:()->Unit){
    // Missing date or time parts of the schedule are edited as empty strings.
    val date=rememberSaveable(record.id){mutableStateOf(record.schedule.localDate.orEmpty())}
    val time=rememberSaveable(record.id){mutableStateOf(record.schedule.localTime.orEmpty())}
    // A new hearing starts in the profile's default zone, or an empty one; a saved hearing uses
    // the zone read from its schedule. Dirty compares against this value.
    val originalZone=if(record.revision==0L)snapshot.profile.defaultTimezone.orEmpty()else scheduleZone(record.schedule)
    val zone=rememberSaveable(record.id){mutableStateOf(originalZone)}
    val court=rememberSaveable(record.id){mutableStateOf(record.court)}; val instance=rememberSaveable(record.id){mutableStateOf(record.instance)}; val status=rememberSaveable(record.id){mutableStateOf(record.status.name)}; val place=rememberSaveable(record.id){mutableStateOf(record.place)}; val notes=rememberSaveable(record.id){mutableStateOf(record.notes)}; val result=rememberSaveable(record.id){mutableStateOf(record.resultText)}
    // confirm drives the confirmation dialog. baseRevision stays at the revision the edit started
    // from, even if the record changes under the same id.
    val confirm=rememberSaveable(record.id){mutableStateOf(false)}; val baseRevision=rememberSaveable(record.id){mutableLongStateOf(record.revision)}
    val defs=snapshot.definitions.filter{it.scope==FieldScope.HEARING&&!it.deleted}
    val initial=snapshot.valuesFor(FieldScope.HEARING,record.id)
    // Raw custom values; a change is detected by comparing this map with the converted stored
    // values.
    val values=rememberSaveable(record.id){mutableStateOf(initial.mapValues{rawFieldValue(it.value)})}
    // Any single differing field marks the form as dirty.
    val dirty=date.value!=record.schedule.localDate.orEmpty()||time.value!=record.schedule.localTime.orEmpty()||zone.value!=originalZone||court.value!=record.court||instance.value!=record.instance||status.value!=record.status.name||place.value!=record.place||notes.value!=record.notes||result.value!=record.resultText||values.value!=initial.mapValues{rawFieldValue(it.value)}
    // Moving an existing hearing earlier (by the stored local date/time strings) or cancelling it needs confirmation
    val save=remember(record,defs,initial,vm,state,baseRevision,date,time,zone,court,instance,status,place,notes,result,values,confirm){{val oldDate=record.schedule.localDate;val oldTime=record.schedule.localTime;val locallyEarlier=oldDate!=null&&date.value.isNotBlank()&&(date.value<oldDate||date.value==oldDate&&oldTime!=null&&time.value.isNotBlank()&&time.value<oldTime);val cancelling=status.value==HearingStatus.CANCELLED.name&&record.status!=HearingStatus.CANCELLED;if(record.revision>0&&(locallyEarlier||cancelling))confirm.value=true else hearingEditorSave(record,defs,initial,vm,state,baseRevision,date,time,zone,court,instance,status,place,notes,result,values)}}
    EditorScaffold(title=if(record.revision==0L)"Новое заседание"else"Изменить заседание",dirty=dirty,saving=state.saving,error=state.error,onBack=onBack,onSave=save,saveTag="hearing_save"){
        hearingEditorContent(snapshot,date,time,zone,status,court,instance,place,result,notes,defs,initial,values,record)
        Text("Дата, время и часовой пояс можно очистить отдельно; журнал убрит компоненты расписания, что станет исключениями.",style=MaterialTheme.typography.bodySmall,color=MaterialTheme.colorScheme.onSurfaceVariant)
    }
    // Confirming clears the flag and saves directly, without repeating the checks; "Вернуться"
    // only closes the dialog and keeps the edits. The message depends on whether the current
    // status is CANCELLED.
    if(confirm.value)AlertDialog(onDismissRequest={confirm.value=false},confirmButton={Button(onClick={confirm.value=false;hearingEditorSave(record,defs,initial,vm,state,baseRevision,date,time,zone,court,instance,status,place,notes,result,values)}){Text("Подтвердить")}},dismissButton={TextButton({confirm.value=false}){Text("Вернуться")}},title={Text("Подтвердите важное изменение")},text={Text(if(status.value==HearingStatus.CANCELLED.name)"Заседание будет отмечено отменённым. История redo сохранится." else "Дата или время заседания перенесены. При redo будет оставлено исключение, если этот компонент потом не унаследуется.")})
}

/**
 * Read and write helpers for the hearing holders; each only exposes .value.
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
 * Reads the three text parts and lets buildEditedSchedule merge them into the existing schedule.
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

/**
 * Builds the edited hearing from the holders at the base revision, converts the custom values and
 * saves both under the parent case's route. Errors from schedule building, status parsing or value
 * conversion are shown, with a date-and-time prompt as the default message.
 */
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
    try {
        // The revision captured when editing began, not the record's current one.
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
            resultText = readResult(resultState)
        )
        val customValue = readCustom(customState)
        val values = typedCustomValues(definitions, customValue, initial)
        // The route is "case/" followed by the hearing's case id.
        vm.saveThen("case/" + record.caseId, state.workspaceKey) {
            it.saveHearing(value, values)
        }
    } catch (e: Exception) {
        vm.showError(
            e.message ?: "Проверьте дату и время.",
            state.workspaceKey
        )
    }
}

// Form of the hearing editor: schedule, status, court, instance, place, result, notes and custom
// fields.
@Composable
private fun ColumnScope.hearingEditorContent(
    snapshot: AppSnapshot,
    dateDelegate: MutableState<String>,
    timeDelegate: MutableState<String>,
    zoneDelegate: MutableState<String>,
    statusDelegate: MutableState<String>,
    courtDelegate: MutableState<String>,
    instanceDelegate: MutableState<String>,
    placeDelegate: MutableState<String>,
    resultDelegate: MutableState<String>,
    notesDelegate: MutableState<String>,
    definitions: List<FieldDefinition>,
    initial: Map<String, FieldValueData>,
    customDelegate: MutableState<Map<String, String>>,
    item: HearingRecord,
) {
    // All hearing fields are caller-owned states, so the caller's save reads the values from
    // these delegates.
    var date by dateDelegate
    var time by timeDelegate
    var zone by zoneDelegate
    var status by statusDelegate
    var court by courtDelegate
    var instance by instanceDelegate
    var place by placeDelegate
    var result by resultDelegate
    var notes by notesDelegate
    var custom by customDelegate
    // Header with the case this hearing belongs to
    snapshot.cases.firstOrNull { it.id == item.caseId }?.let { caseRecord ->
        Text(caseRecord.title, style = MaterialTheme.typography.titleMedium)
        if (caseRecord.number.isNotBlank()) {
            Text(caseRecord.number, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
    }
    // The prefix gives the date and time inputs hearing-specific tags.
    DateTimeFields(date, time, { date = it }, { time = it }, prefix = "hearing")
    TimezoneField(zone) { zone = it }
    // Lists only the missing parts that matter. With no date, only "Дата не назначена" appears,
    // because the other two messages need a date. With a date but no time or zone, the result is
    // "Время не указано. Часовой пояс не указан".
    if (date.isBlank() || time.isBlank() || zone.isBlank()) {
        Information(
            listOfNotNull(
                if (date.isBlank()) "Дата не назначена" else null,
                if (date.isNotBlank() && time.isBlank()) "Время не указано" else null,
                if (date.isNotBlank() && zone.isBlank()) "Часовой пояс не указан" else null,
            ).joinToString(". "),
        )
    }
    ChoiceField(
        "Статус заседания",
        status,
        HearingStatus.entries.map { it.name to it.label },
    ) { status = it }
    // Same court suggestions as the case editor, with a hearing-specific label and test tag.
    CourtNameField(
        court,
        { court = it },
        snapshot.cases.filter { !it.deleted }.map { it.court } +
            snapshot.hearings.filter { !it.deleted }.map { it.court },
        "Наименование суда заседания",
        "hearing_court_name",
    )
    // Same instance options as the case editor, including the empty "Не указана" choice.
    ChoiceField(
        "Инстанция заседания",
        instance,
        listOf("" to "Не указана") + CASE_INSTANCES.map { it to it },
    ) { instance = it }
    OutlinedTextField(
        place,
        { place = it },
        Modifier.fillMaxWidth(),
        label = { Text("Место проведения") },
    )
    OutlinedTextField(
        result,
        { result = it },
        Modifier.fillMaxWidth(),
        label = { Text("Результат") },
        minLines = 2,
    )
    OutlinedTextField(
        notes,
        { notes = it },
        Modifier.fillMaxWidth(),
        label = { Text("Заметки") },
        minLines = 4,
    )
    if (definitions.isNotEmpty()) {
        SectionTitle("Дополнительные поля")
        // Each edit replaces one entry in the caller's custom map through changed.
        CustomFieldsEditor(definitions, custom, initial, snapshot.profile.defaultTimezone) { id, value ->
            custom = custom.changed(id, value)
        }
    }
}

/**
 * Dialog button that closes the confirmation and saves with the current holders, with no further
 * checks.
 */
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
    definitions: List<FieldDefinition>,
    custom: MutableState<Map<String, String>>,
    initial: Map<String, FieldValueData>,
    vm: TalsanorViewModel,
    state: ScreenState,
) = TextButton({
    confirmMalformed.value = false
    hearingEditorSave(record, definitions, initial, vm, state, baseRevision, hearingDate, time, zone, court, instance, status, place, notes, outcome, custom)
}) { Text("Всё равно сохранить") }

/**
 * Closes the confirmation without saving, leaving the form as it is.
 */
@Composable
private fun HearingConfirmDismissButton(confirmMalformed: MutableState<Boolean>) = TextButton({ confirmMalformed.value = false }) { Text("Проверить") }

/**
 * Shows the current schedule as displaySchedule formats it, next to the edited one.
 */
@Composable
private fun HearingConfirmDescription(record: HearingRecord, status: MutableState<String>, hearingDate: MutableState<String>, time: MutableState<String>) {
    val before = displaySchedule(record.schedule)

    // When the status is "CANCELLED", the date part reads "Отменено"; a blank date reads "Дата не
    // назначена". The time text follows either way.
    fun effectiveDateAfterConfirmedSave(): String = if (status.value == "CANCELLED") "Отменено" else hearingDate.value.ifBlank { "Дата не назначена" }

    Text("Было: $before.\nБудет: ${effectiveDateAfterConfirmedSave()} ${time.value}. Принятая дата изменится только после подтверждения.")
}

/**
 * Case event editor. It seeds its holders from the record, compares them with it for dirty, and
 * saves through eventSave, which requires a date.
 */
@Composable
fun EventEditor(record: CaseEventRecord, snapshot: AppSnapshot, state: ScreenState, vm: TalsanorViewModel, onBack: () -> Unit) {
    val titleState = rememberSaveable(record.id) { mutableStateOf(record.title) }
    var title by titleState
    val dateState = rememberSaveable(record.id) { mutableStateOf(record.schedule.localDate.orEmpty()) }
    var date by dateState
    val timeState = rememberSaveable(record.id) { mutableStateOf(record.schedule.localTime.orEmpty()) }
    var time by timeState
    // A new event starts in the profile's default time zone.
    val initialZone = if (record.revision == 0L) snapshot.profile.defaultTimezone.orEmpty() else scheduleZone(record.schedule)
    val zoneState = rememberSaveable(record.id) { mutableStateOf(initialZone) }
    var zone by zoneState
    val notesState = rememberSaveable(record.id) { mutableStateOf(record.notes) }
    var notes by notesState
    val statusState = rememberSaveable(record.id) { mutableStateOf(record.status.name) }
    var status by statusState
    // This revision is sent with the edited fields.
    val revision = rememberSaveable(record.id) { mutableLongStateOf(record.revision) }
    // The zone is compared with initialZone, so a new event left in the default zone stays clean.
    val dirty = title != record.title || date != record.schedule.localDate.orEmpty() || time != record.schedule.localTime.orEmpty() || zone != initialZone || notes != record.notes || status != record.status.name

    EditorScaffold(
        title = if (record.revision == 0L) "Новое событие" else "Изменить событие",
        dirty = dirty,
        saving = state.saving,
        error = state.error,
        onBack = onBack,
        onSave = { eventSave(record, vm, state, dateState, revision, titleState, notesState, statusState, timeState, zoneState) },
        saveTag = "event_save",
    ) {
        // Passes the scaffold's content scope explicitly, so EventEditorContent can use
        // ColumnScope members.
        EventEditorContent(titleState, dateState, timeState, zoneState, statusState, notesState, this)
    }
}

/**
 * Read and write helpers for the event holders; each only exposes .value.
 */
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

/**
 * Validates the date, builds the edited event at the captured revision and saves it under the
 * parent case's route. Validation and parsing errors are shown through showError.
 */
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
    try {
        // A blank date is rejected before anything is built, so the save is not attempted; time
        // and zone may stay empty.
        if (eventDate(date).isBlank()) {
            throw ValidationException("Укажите дату события. Заседание без даты можно добавить отдельно.")
        }
        val value =
            record.copy(
                title = eventTitle(title),
                schedule =
                    buildEditedSchedule(
                        existing = record.schedule,
                        date = eventDate(date),
                        time = eventTime(time),
                        zone = eventZone(zone),
                    ),
                status = enumValueOf<CaseEventStatus>(eventStatus(status)),
                notes = eventNotes(notes),
                revision = eventRevision(revision),
            )
        vm.saveThen("case/${record.caseId}", state.workspaceKey) { it.saveEvent(value) }
    } catch (error: Exception) {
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
    // with(scope) makes the ColumnScope receiver available to the fields inside.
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
        // The prefix gives the date and time inputs event-specific tags.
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
            value = eventStatus(status),
            options = CaseEventStatus.entries.map { it.name to it.label },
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

/**
 * Edits the default time zone and the source update mode, saved through profileSave with the
 * revision captured when the screen opened.
 */
@Composable
fun ProfileEditor(
    profile: ProfileRecord,
    state: ScreenState,
    vm: TalsanorViewModel,
    onBack: () -> Unit,
) {
    // Without a key, the state lives for this screen's position in the composition. A missing
    // default zone is edited as an empty string.
    val zone = rememberSaveable { mutableStateOf(profile.defaultTimezone.orEmpty()) }
    // The mode is held by its key string and compared with profile.sourceUpdateMode.key for dirty.
    val mode = rememberSaveable { mutableStateOf(profile.sourceUpdateMode.key) }
    val revision = rememberSaveable { mutableLongStateOf(profile.revision) }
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

// Field settings screen; the editing state is kept per field id and survives recreation.
@Composable
fun FieldEditor(
    record: FieldDefinition,
    snapshot: AppSnapshot,
    state: ScreenState,
    vm: TalsanorViewModel,
    onBack: () -> Unit,
) {
    // Every holder is keyed on the field id, so opening another definition starts from that
    // record.
    val labelState = rememberSaveable(record.id) { mutableStateOf(record.label) }
    var label by labelState
    val typeState = rememberSaveable(record.id) { mutableStateOf(record.type.name) }
    var type by typeState
    val scopeState = rememberSaveable(record.id) { mutableStateOf(record.scope.name) }
    var scope by scopeState
    val orderState = rememberSaveable(record.id) { mutableStateOf(record.order.toString()) }
    var order by orderState
    val hiddenState = rememberSaveable(record.id) { mutableStateOf(record.hidden) }
    var hidden by hiddenState
    // Options are edited as two lists: index i of the ids and index i of the labels describe the
    // same option. Saving zips them back together.
    val optionIds = rememberSaveable(record.id) { mutableStateOf(record.options.map(ChoiceOption::id)) }
    val optionLabels = rememberSaveable(record.id) { mutableStateOf(record.options.map(ChoiceOption::label)) }
    // Revision the edit started from; sent back with the save.
    val revision = rememberSaveable(record.id) { mutableLongStateOf(record.revision) }
    // Opened by the hide button of a field in use.
    var deleteRequest by rememberSaveable(record) { mutableStateOf(false) }
    // True when any non-deleted stored value refers to this definition. It locks scope and type
    // and replaces deletion with hiding.
    val inUse = snapshot.fieldValues.any { it.definitionId == record.id && !it.deleted }
    // Unsaved changes against the stored definition.
    val dirty = label != record.label ||
        type != record.type.name ||
        scope != record.scope.name ||
        order != record.order.toString() ||
        hidden != record.hidden ||
        optionIds.value != record.options.map(ChoiceOption::id) ||
        optionLabels.value != record.options.map(ChoiceOption::label)
    EditorScaffold(
        if (record.revision == 0L) "Новое поле" else "Настройка поля", dirty, state.saving, state.error,
        onBack = onBack,
        onSave = { saveFieldDefinition(vm, state, record, orderState, typeState, revision, labelState, scopeState, hiddenState, optionIds, optionLabels) },
        "field_save",
    ) {
        // The content's delete button only raises deleteRequest; nothing is removed until the
        // dialog is confirmed.
        fieldEditorContent(record, snapshot, labelState, scopeState, typeState, orderState, optionIds, optionLabels, hiddenState, inUse) { deleteRequest = true }
    }
    if (deleteRequest) {
        // The dialog is reachable only for a field in use. Hiding keeps its values and history.
        AlertDialog(onDismissRequest = { deleteRequest = false }, title = { Text("Скрыть поле?") }, text = { Text("Значения и история сохранятся.") }, dismissButton = { TextButton(onClick = { deleteRequest = false }) { Text("Отмена") } }, confirmButton = { Button(onClick = { deleteRequest = false; vm.saveThen("home", state.workspaceKey) { it.hideDefinition(record.id, record.revision) } }) { Text("Скрыть") } })
    }
}

/**
 * Read helpers used by saveFieldDefinition; each only exposes .value.
 */
private fun fieldEditorOrder(state: MutableState<String>): String = state.value

private fun fieldEditorType(state: MutableState<String>): String = state.value

private fun fieldEditorRevision(state: MutableLongState): Long = state.longValue

private fun fieldEditorLabel(state: MutableState<String>): String = state.value

private fun fieldEditorScope(state: MutableState<String>): String = state.value

private fun fieldEditorHidden(state: MutableState<Boolean>): Boolean = state.value

private fun fieldEditorOptionIds(state: MutableState<List<String>>): List<String> = state.value

private fun fieldEditorOptionLabels(state: MutableState<List<String>>): List<String> = state.value

// Validates the order, builds the field definition from the editor's state and saves it.
private fun saveFieldDefinition(vm: TalsanorViewModel, state: ScreenState, record: FieldDefinition, orderDelegate: MutableState<String>, typeDelegate: MutableState<String>, revisionDelegate: MutableLongState, labelDelegate: MutableState<String>, scopeDelegate: MutableState<String>, hiddenDelegate: MutableState<Boolean>, optionIdsDelegate: MutableState<List<String>>, optionLabelsDelegate: MutableState<List<String>>) {
    // toIntOrNull does not trim, so "10" gives 10, while " 10" and "1.5" give null. In that case
    // an error is shown and nothing is saved.
    val order = fieldEditorOrder(orderDelegate).toIntOrNull()
    if (order == null) vm.showError("Порядок должен быть целым числом.", state.workspaceKey) else {
        val selectedType = FieldType.valueOf(fieldEditorType(typeDelegate))
        // The copy starts from the captured revision, not from the record's current revision.
        val value = record.copy(
            revision = fieldEditorRevision(revisionDelegate),
            label = fieldEditorLabel(labelDelegate),
            scope = FieldScope.valueOf(fieldEditorScope(scopeDelegate)),
            type = selectedType,
            order = order,
            hidden = fieldEditorHidden(hiddenDelegate),
            options = if (selectedType == FieldType.CHOICE) fieldEditorOptionIds(optionIdsDelegate).mapIndexed { index, id ->
                // Options without a matching label get an empty one.
                ChoiceOption(id, fieldEditorOptionLabels(optionLabelsDelegate).getOrElse(index) { "" })
            } else emptyList()
        )
        // Saved through the repository, with the home route passed to saveThen.
        vm.saveThen("home", state.workspaceKey) { repository -> repository.saveFieldDefinition(value) }
    }
}

// Form of the field editor: name, scope and type (locked once the field is used), order, choice
// options and the hide checkbox. onDelete opens the hide confirmation rather than deleting.
@Composable
private fun ColumnScope.fieldEditorContent(
    record: FieldDefinition,
    snapshot: AppSnapshot,
    labelState: MutableState<String>,
    scopeState: MutableState<String>,
    typeState: MutableState<String>,
    orderState: MutableState<String>,
    optionIds: MutableState<List<String>>,
    optionLabels: MutableState<List<String>>,
    hiddenState: MutableState<Boolean>,
    inUse: Boolean,
    onDelete: () -> Unit,
) {
    var label by labelState
    var scope by scopeState
    var type by typeState
    var order by orderState
    var hidden by hiddenState
    OutlinedTextField(label, { label = it }, Modifier.fillMaxWidth().testTag("field_name"), label = { Text("Название") })
    // A used field shows its stored scope and type as read-only text instead of the pickers, so
    // they cannot change.
    if (inUse) {
        Information("Поле уже используется. Его можно переименовать или скрыть; тип и область остаются прежними.")
        Text("${record.scope.label} · ${record.type.label}")
    } else {
        ChoiceField(
            label = "Где показывать",
            value = scope,
            options = FieldScope.entries.map { it.name to it.label },
            onValueChange = { scope = it },
        )
        ChoiceField(
            label = "Тип значения",
            value = type,
            options = FieldType.entries.map { it.name to it.label },
            onValueChange = { type = it },
        )
    }
    // The number keyboard is only a hint; the value stays text until saveFieldDefinition parses
    // it.
    OutlinedTextField(
        value = order,
        onValueChange = { order = it },
        modifier = Modifier.fillMaxWidth(),
        label = { Text("Порядок") },
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
    )
    // The options section follows the type chosen in the form, so switching to CHOICE shows it
    // before saving.
    if (type == "CHOICE") {
        SectionTitle("Варианты выбора")
        // key(optionId) ties each row to its id, so removing a middle option does not hand one
        // row's composition state to the next.
        optionIds.value.forEachIndexed { index, optionId ->
            key(optionId) {
                // getOrElse returns an empty label if the labels list is shorter than the ids.
                val optionLabel = optionLabels.value.getOrElse(index) { "" }
                OutlinedTextField(
                    value = optionLabel,
                    onValueChange = { value ->
                        optionLabels.value = optionLabels.value.mapIndexed { itemIndex, item -> if (itemIndex == index) value else item }
                    },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Вариант ${index + 1}") },
                )
                // An option already chosen in saved values can't be removed, only renamed
                val used = snapshot.fieldValues.any { value ->
                    value.definitionId == record.id && (value.value as? FieldValueData.ChoiceValue)?.optionId == optionId
                }
                if (used) {
                    Text(
                        "Вариант используется; значение сохранится при переименовании.",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                } else {
                    // Removes the same index from both lists so they stay aligned. With ids [a, b,
                    // c] and labels [X, Y, Z], deleting index 1 leaves [a, c] and [X, Z].
                    TextButton(onClick = {
                        optionIds.value = optionIds.value.filterIndexed { itemIndex, _ -> itemIndex != index }
                        optionLabels.value = optionLabels.value.filterIndexed { itemIndex, _ -> itemIndex != index }
                    }) { Text("Удалить") }
                }
            }
        }
        // Appends a fresh id and an empty label together, so the lists keep equal length.
        OutlinedButton(
            onClick = {
                optionIds.value = optionIds.value + newId()
                optionLabels.value = optionLabels.value + ""
            },
            modifier = Modifier.fillMaxWidth(),
        ) { Text("Добавить вариант") }
    }
    // The hidden flag is saved with the definition and counts toward dirty.
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Checkbox(checked = hidden, onCheckedChange = { hidden = it })
        Text("Скрыть из формы", Modifier.weight(1f))
    }
    Text("Скрытие сохраняет значения и историю. Переименование не создаёт новое поле.", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
    // Only an existing, used field offers hiding instead of deleting.
    if (inUse) {
        Information("Поле используется в истории изменений, поэтому не будет удалено физически. Можно скрыть поле из формы: значения и история сохранятся.")
        // Despite its label, this button calls onDelete, which opens the hide confirmation in
        // FieldEditor.
        OutlinedButton(onClick = onDelete, modifier = Modifier.fillMaxWidth()) { Text("Удалить") }
    }
}
