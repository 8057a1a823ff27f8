package ru.talsanor.cases.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.platform.testTag
import kotlinx.coroutines.delay
import ru.talsanor.cases.domain.AppSnapshot
import ru.talsanor.cases.domain.CaseRecord
import ru.talsanor.cases.domain.FieldScope
import ru.talsanor.cases.domain.FieldValueData
import ru.talsanor.cases.domain.ProceedingOrigin
import ru.talsanor.cases.domain.ProceedingType
import ru.talsanor.cases.domain.WorkStatus
import ru.talsanor.cases.domain.initialProceedingType

// Trimmed, non-empty, distinct lines of a multi-line text field.
private fun lines(value: String): List<String> =
    value.lines().map { it.trim() }.filter { it.isNotEmpty() }.distinct()

/**
 * Returns a new map and never mutates the receiver, so assigning it to state gives a new value.
 */
private fun Map<String, String>.changed(key: String, value: String): Map<String, String> =
    toMutableMap().apply { put(key, value) }.toMap()

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CaseEditor(record: CaseRecord, snapshot: AppSnapshot, state: ScreenState, vm: TalsanorViewModel, onBack: () -> Unit) {
    val uriHandler = LocalUriHandler.current
    // A new case may resume from the draft stored with its latest court preview request.
    val recovery = remember(record.id) {
        // Only an unsaved case (revision 0) resumes from a draft. Saved cases always start from
        // the record.
        if (record.revision == 0L) {
            decodeCourtDraft(
                snapshot.courtRequests
                    .lastOrNull { it.caseId == record.id && it.kind == "preview" }
                    ?.draftJson
            )
        } else null
    }
    var title by rememberSaveable(record.id) { mutableStateOf(recovery?.fields?.title ?: record.title) }
    var number by rememberSaveable(record.id) { mutableStateOf(recovery?.fields?.number ?: record.number) }
    val generatedSource = kadNumberUrl(number)
    var court by rememberSaveable(record.id) { mutableStateOf(recovery?.fields?.court ?: record.court) }
    var instance by rememberSaveable(record.id) { mutableStateOf(recovery?.fields?.instance ?: record.instance) }
    var notes by rememberSaveable(record.id) { mutableStateOf(recovery?.notes ?: record.notes) }
    var sourceUrl by rememberSaveable(record.id) { mutableStateOf(recovery?.source ?: record.sourceUrl.orEmpty()) }
    var aliases by rememberSaveable(record.id) { mutableStateOf(recovery?.fields?.aliases ?: record.numberAliases.joinToString("\n")) }
    var status by rememberSaveable(record.id) { mutableStateOf(recovery?.status ?: record.workStatus.name) }
    var proceeding by rememberSaveable(record.id) { mutableStateOf(recovery?.proceeding ?: record.proceedingType.name) }
    var proceedingTouched by rememberSaveable(record.id) { mutableStateOf(recovery?.proceedingTouched ?: false) }
    // Until the user picks a proceeding, derive it from the case number.
    LaunchedEffect(number, proceedingTouched, record.proceedingAssignment.origin) {
        // Derivation stops once the user picks a proceeding, and runs only for a new case or one
        // whose assignment origin is UNASSIGNED. An unrecognised number gives UNSPECIFIED.
        if (!proceedingTouched && (record.revision == 0L || record.proceedingAssignment.origin == ProceedingOrigin.UNASSIGNED)) {
            proceeding = (initialProceedingType(number) ?: ProceedingType.UNSPECIFIED).name
        }
    }
    var roles by rememberSaveable(record.id) {
        mutableStateOf(recovery?.fields?.roles ?: (record.partyRoles + mapOf(
            "plaintiffs" to record.plaintiffs,
            "defendants" to record.defendants
        )).mapValues { (_, people) -> people.joinToString("\n") })
    }
    var appliedPreviewId by rememberSaveable(record.id) { mutableStateOf<String?>(recovery?.appliedRequestId) }
    var importCalendar by rememberSaveable(record.id) { mutableStateOf(recovery?.importCalendar ?: true) }
    // A preview counts only while its requested or resolved URL equals the trimmed source field,
    // so editing the URL detaches it.
    val preview = state.sync.courtPreviews[record.id]
        ?.takeIf { it.requestedUrl == sourceUrl.trim() || it.sourceUrl == sourceUrl.trim() }
    val previewRevision = preview?.requestId
    val previewReady = preview?.ready
    LaunchedEffect(previewRevision, previewReady, sourceUrl) {
        // Applies a ready preview at most once per request id, and only to an unsaved case, so
        // later edits are not overwritten when the preview or source state recomposes.
        if (record.revision == 0L && preview != null && preview.ready && appliedPreviewId != preview.requestId) {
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
            appliedPreviewId = preview.requestId
        }
    }
    val definitions = snapshot.definitions.filter { it.scope == FieldScope.CASE && !it.deleted }
    val originalValues = snapshot.valuesFor(FieldScope.CASE, record.id)
    var custom by rememberSaveable(record.id) {
        mutableStateOf(recovery?.custom ?: originalValues.mapValues { rawFieldValue(it.value) })
    }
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
    // Every draft field must be listed as a key: each edit restarts this effect and cancels the
    // pending delay, and a field left out would not trigger a save.
    LaunchedEffect(
        record.id, preview?.requestId, title, number, court, instance, aliases, roles, notes, sourceUrl,
        status, proceeding, proceedingTouched, custom, appliedPreviewId, importCalendar
    ) {
        val requestId = preview?.requestId
        if (record.revision == 0L && requestId != null) {
            // Debounce: persist the draft only after edits settle.
            delay(250L)
            vm.saveCourtDraft(record.id, requestId, courtDraft(), state.workspaceKey)
        }
    }
    // The saved revision is fixed when the editor opens, so the draft carries the revision it was
    // based on.
    var baseRevision by rememberSaveable(record.id) { mutableLongStateOf(record.revision) }
    // status and proceeding must hold enum constant names, because valueOf throws on anything
    // else. A blank source is stored as null.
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
    // Both sides of the dirty check are built from toString output. The draft is normalised by
    // lines(), so text "A\n" for a stored ["A"] is not dirty.
    val initialSignature by rememberSaveable(record.id) {
        mutableStateOf("$record${originalValues.mapValues { rawFieldValue(it.value) }}")
    }
    // A manual proceeding choice always counts as a change, even if the values end up the same.
    val dirty = proceedingTouched || "$draft$custom" != initialSignature
    EditorScaffold(if (record.revision == 0L) "Новое дело" else "Изменить дело", dirty, state.saving, state.error, onBack, {
        // A blank entry is sent only when the field already had a value, so clearing it is saved
        // but an untouched empty field is skipped.
        val values = definitions.mapNotNull { field ->
            custom[field.id]?.takeIf { it.isNotBlank() || originalValues[field.id] != null }
                ?.let { rawValue ->
                    val typedValue = typedFieldValue(field, rawValue)
                    // Values equal to the stored one are dropped, so only real changes are
                    // written.
                    if (originalValues[field.id] == typedValue) null else FieldValueData(field.id, typedValue)
                }
        }
        val ui = preview
        // The proposal command is used only when this exact preview was applied. Otherwise the
        // case is saved as a plain upsert. With no case candidates, calendar import is always on.
        if (record.revision == 0L && ui != null && ui.ready && appliedPreviewId == ui.requestId) {
            vm.save({
                it.applyCourtProposal(
                    ApplyCourtProposalCommand(
                        sourceRequestId = ui.requestId,
                        caseRecord = draft,
                        values = values,
                        importCalendar = ui.caseCandidates.isEmpty() || importCalendar
                    )
                )
            }, "case_save")
        } else vm.save({ it.upsertCase(draft); editValues(it, draft.id, definitions, custom) }, "case_save")
    }, "case_save") {
        CourtFillPanel(sourceUrl, onSource = { sourceUrl = it }, state, vm, record, preview) { full ->
            title = full.title
            number = full.number
            court = full.court
            instance = full.instance
            aliases = full.aliases
            roles = full.roles
            // Notes are filled only on the first apply of a preview, so filling again from the
            // same preview keeps the user's notes.
            if (appliedPreviewId != preview?.requestId) notes = full.notes
            preview?.let { appliedPreviewId = it.requestId }
        }
        OutlinedTextField(title, { title = it }, Modifier.fillMaxWidth().testTag("case_title"), label = { Text("Наименование") }, singleLine = false, minLines = 2)
        OutlinedTextField(number, { number = it }, Modifier.fillMaxWidth().testTag("case_number"), label = { Text("Номер") })
        OutlinedTextField(court, { court = it }, Modifier.fillMaxWidth().testTag("case_court"), label = { Text("Суд или орган") })
        OutlinedTextField(instance, { instance = it }, Modifier.fillMaxWidth(), label = { Text("Инстанция") })
        OutlinedTextField(aliases, { aliases = it }, Modifier.fillMaxWidth().testTag("case_aliases"), label = { Text("Иные номера") }, minLines = 2)
        Text("Стороны", style = MaterialTheme.typography.labelLarge)
        listOf("plaintiffs", "defendants").forEach { role ->
            OutlinedTextField(
                roles[role].orEmpty(),
                onValueChange = { roles = roles.changed(role, it) },
                modifier = Modifier.fillMaxWidth(),
                label = { Text(partyRoleName(role)) },
                minLines = 2
            )
        }
        // Plaintiffs and defendants are left out because they are rendered above. Extra roles
        // follow the standard ones, with default labels.
        val caseRoleNames = PROCEDURAL_ROLE_LABELS +
            roles.keys.filter { it != "plaintiffs" && it != "defendants" && it !in PROCEDURAL_ROLE_LABELS }.associateWith { defaultPartyRole(it) }
        caseRoleNames.forEach { (role, label) ->
            OutlinedTextField(roles[role].orEmpty(), { roles = roles.changed(role, it) }, Modifier.fillMaxWidth().testTag("case_role_$role"), label = { Text(label) }, minLines = 2)
        }
        TextButton({
            var index = 1
            // Takes the smallest unused index: with role_1 and role_3 present, role_2 is added.
            while ("role_$index" in roles) index++
            roles = roles.changed("role_$index", "")
        }, Modifier.testTag("add_case_role")) { Text("Добавить роль") }
        // Tapping toggles between CHECKED and ACTIVE. Any other status becomes CHECKED.
        ExposedDropdownMenuBox(status == WorkStatus.CHECKED.name, { status = if (status == WorkStatus.CHECKED.name) WorkStatus.ACTIVE.name else WorkStatus.CHECKED.name }) {
            OutlinedTextField(workStatusName(WorkStatus.valueOf(status)), {}, modifier = Modifier.menuAnchor().fillMaxWidth(), readOnly = true, label = { Text("Статус работы") })
        }
        ExposedDropdownMenuBox(false, {}) {
            OutlinedTextField(proceedingName(ProceedingType.valueOf(proceeding)), {}, modifier = Modifier.menuAnchor().fillMaxWidth().testTag("case_proceeding"), readOnly = true, enabled = false, label = { Text("Производство") })
        }
        OutlinedTextField(sourceUrl, { sourceUrl = it }, Modifier.fillMaxWidth().testTag("case_source"), label = { Text("Источник kad.arbitr.ru") }, singleLine = false, minLines = 2, isError = sourceUrl.isNotBlank() && !CourtRules.isCaseUrl(sourceUrl))
        // Opens the entered source, or the card link built from the case number.
        val openTarget = sourceUrl.trim().ifBlank { null } ?: generatedSource
        // No button is shown when the source is blank and no link can be built from the number.
        if (openTarget != null) {
            TextButton({ uriHandler.openUri(openTarget) }, Modifier.testTag("case_open_source")) { Text("Открыть карточку дела") }
        }
        OutlinedTextField(notes, { notes = it }, Modifier.fillMaxWidth().testTag("case_notes"), label = { Text("Заметки") }, minLines = 4)
        CustomFieldEditors(definitions, custom) { fieldId, value -> custom = custom.changed(fieldId, value) }
    }
}
