package ru.talsanor.cases.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AssistChip
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import ru.talsanor.cases.domain.AppSnapshot
import ru.talsanor.cases.domain.CASE_INSTANCES
import ru.talsanor.cases.domain.CaseRecord
import ru.talsanor.cases.domain.HearingRecord
import ru.talsanor.cases.domain.HearingStatus

@Composable
fun CaseEditor(
    courts: List<String>,
    tags: List<String>,
    recentDocumentIds: List<String>,
    definitions: List<CustomFieldDefinition>,
    initial: CaseRecord,
    onCancel: () -> Unit,
    onSave: (CaseRecord) -> Unit,
) {
    // A case is treated as new only when both title and number are blank. An existing case with
    // both blank also gets the new-case hints.
    val isNew = initial.title.isBlank() && initial.number.isBlank()
    val titleSpeech = rememberSpeechToText("case_title", initial.title)
    val numberSpeech = rememberSpeechToText("case_number", initial.number)
    val courtSpeech = rememberSpeechToText("case_court", initial.court)
    val judgeSpeech = rememberSpeechToText("case_judge", initial.judge)
    val clientSpeech = rememberSpeechToText("case_client", initial.client)
    val opponentSpeech = rememberSpeechToText("case_opponent", initial.opponent)
    val subjectSpeech = rememberSpeechToText("case_subject", initial.subject)
    val notesSpeech = rememberSpeechToText("case_notes", initial.notes)
    // This is keyed only on initial.id, so definitions added while the same case stays open get no
    // starting entry here. Missing values start as empty strings.
    val customSpeechInitial = remember(initial.id) {
        definitions.associate { it.id to (initial.customFields[it.id] ?: "") }
    }
    // One recognizer per definition, keyed by case id and definition id, so two cases never share
    // dictated text for the same custom field. The composable calls follow the order of
    // definitions, so keep that order stable while the editor is open.
    val customSpeech = definitions.associate { definition ->
        definition.id to rememberSpeechToText("case_custom_${initial.id}_${definition.id}", customSpeechInitial[definition.id].orEmpty())
    }
    // Drafts are saveable and keyed on initial.id. They survive configuration changes and reset
    // when a different case is opened.
    var title by rememberSaveable(initial.id) { mutableStateOf(initial.title) }
    var number by rememberSaveable(initial.id) { mutableStateOf(initial.number) }
    var court by rememberSaveable(initial.id) { mutableStateOf(initial.court) }
    var judge by rememberSaveable(initial.id) { mutableStateOf(initial.judge) }
    var client by rememberSaveable(initial.id) { mutableStateOf(initial.client) }
    var opponent by rememberSaveable(initial.id) { mutableStateOf(initial.opponent) }
    var subject by rememberSaveable(initial.id) { mutableStateOf(initial.subject) }
    var status by rememberSaveable(initial.id) { mutableStateOf(initial.status) }
    var notes by rememberSaveable(initial.id) { mutableStateOf(initial.notes) }
    var tag by rememberSaveable(initial.id) { mutableStateOf(initial.tag) }
    // Starts from customSpeechInitial, so every definition has an entry even when the case lacks a
    // value.
    var customFields by rememberSaveable(initial.id) { mutableStateOf(customSpeechInitial) }
    var courtFeedback by rememberSaveable(initial.id) { mutableStateOf(initial.courtFeedback) }
    var showTitleAi by rememberSaveable(initial.id) { mutableStateOf(false) }
    var showNumberAi by rememberSaveable(initial.id) { mutableStateOf(false) }
    // Back goes to onCancel, so unsaved drafts are dropped just like with "Вернуться назад".
    BackHandler(onBack = onCancel)
    Column(Modifier.fillMaxWidth().sectionGap(), horizontalAlignment = Alignment.CenterHorizontally) {
        Card(Modifier.widthIn(max = 760.dp)) {
            Column(Modifier.fillMaxWidth().padding(22.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {
                if (isNew) Text("Новое дело", style = MaterialTheme.typography.titleLarge)
                if (isNew) FieldInfoBox("После сохранения откроется карточка дела, где будет видно следующее действие.")
                SpeechTextField(title, { title = it }, "Название дела", titleSpeech, onRequestAi = { showTitleAi = true }, modifier = Modifier.fillMaxWidth())
                SpeechTextField(number, { number = it }, "Номер дела", numberSpeech, onRequestAi = { showNumberAi = true }, modifier = Modifier.fillMaxWidth())
                if (isNew) FieldInfoBox("Эти данные можно добавить позже, когда они появятся.")
                // Status is trimmed before lookup. If it is not one of CASE_INSTANCES, the field
                // shows "Не выбрано". A picked value outside CASE_INSTANCES leaves status
                // unchanged.
                val selectedInstance = CASE_INSTANCES.contains(status.trim())
                ChoiceField("Где рассматривается дело", if (selectedInstance) status.trim() else "Не выбрано", CASE_CATEGORIES.map { it.label to it.value }, onValueChange = { value ->
                    if (CASE_INSTANCES.contains(value)) status = value
                }, modifier = Modifier.fillMaxWidth(), asButtons = true)
                SpeechTextField(court, { court = it }, "Суд, полное или сокращенное название", courtSpeech, onRequestAi = { }, modifier = Modifier.fillMaxWidth())
                // Feedback is recomputed only when the chip is tapped, so it reflects the court
                // text at that moment. It is saved with the case as courtFeedback.
                CourtSpellCheckCard(court, courtFeedback, onCheckFeedback = { courtFeedback = buildCourtSpellCheckFeedback(court) }, modifier = Modifier.fillMaxWidth())
                SpeechTextField(judge, { judge = it }, "Судья", judgeSpeech, onRequestAi = { }, modifier = Modifier.fillMaxWidth())
                FieldInfoBox("Ваша сторона — клиент по делу.")
                SpeechTextField(client, { client = it }, "Клиент", clientSpeech, onRequestAi = { }, modifier = Modifier.fillMaxWidth())
                SpeechTextField(opponent, { opponent = it }, "Противоположная сторона", opponentSpeech, onRequestAi = { }, modifier = Modifier.fillMaxWidth())
                SpeechTextField(subject, { subject = it }, "Предмет спора", subjectSpeech, allowQuick = false, modifier = Modifier.fillMaxWidth())
                TagField(tags, tag, { tag = it }, modifier = Modifier.fillMaxWidth())
                if (customSpeech.isNotEmpty()) SectionTitle("Дополнительные поля")
                CustomFieldSpeechEditor(definitions, customSpeech, customFields) { id, value -> customFields = customFields + (id to value) }
                SpeechTextField(notes, { notes = it }, "Заметки", notesSpeech, allowQuick = false, minLines = 3, modifier = Modifier.fillMaxWidth())
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    // Only a blank title is replaced, with "Без названия". Every other field is
                    // saved exactly as typed, untrimmed, and updatedAt takes the device wall
                    // clock.
                    Button(onClick = {
                        onSave(initial.copy(
                            title = title.ifBlank { "Без названия" }, number = number, court = court, judge = judge, client = client,
                            opponent = opponent, subject = subject, status = status, notes = notes, tag = tag, customFields = customFields,
                            courtFeedback = courtFeedback, updatedAt = System.currentTimeMillis(),
                        ))
                    }) { Text("Сохранить") }
                    TextButton(onClick = onCancel) { Text("Вернуться назад") }
                }
            }
        }
    }
    if (showTitleAi || showNumberAi) {
        // Captured once per composition so the dialog texts and the callbacks agree. If both flags
        // are set, the title request wins.
        val isTitleRequest = showTitleAi
        AiFieldRequestDialog(
            title = if (isTitleRequest) "AI: название дела" else "AI: номер дела",
            subtitle = if (isTitleRequest) "Составить понятное название из сохранённых данных дела." else "Проверить уже известный номер дела. AI не придумывает процессуальный номер.",
            initialInstruction = if (isTitleRequest) "Составь название дела в формате «предмет спора — участники», если данных достаточно." else "Проверь номер дела по сохранённым данным и не выдумывай отсутствующие части.",
            sourceNames = listOf(if (isTitleRequest) "данные дела" else "номер дела"),
            onDismiss = { showTitleAi = false; showNumberAi = false },
            onSend = { instruction, approvedSources ->
                val requested = buildString {
                    append(instruction)
                    if (isTitleRequest) append(" Можно использовать участвующие в деле имя и номер дела.")
                    // The notes permission is appended only when some approved source name
                    // contains "последние заметки", ignoring case.
                    if (approvedSources.any { it.contains("последние заметки", ignoreCase = true) }) append(" Можно использовать заметки дела.")
                }
                submitAiPanelRequest(if (isTitleRequest) AiTaskKind.CASE_TITLE else AiTaskKind.CASE_NUMBER, if (isTitleRequest) "Название дела" else "Номер дела", requested, approvedSources, 1, onDismiss = { showTitleAi = false; showNumberAi = false }) {
                    // The AI result only replaces the draft field. Nothing is stored until
                    // "Сохранить" is pressed.
                    if (isTitleRequest) title = it else number = it
                }
            },
        )
    }
}

@Composable
private fun CourtSpellCheckCard(
    court: String,
    feedback: String,
    onCheckFeedback: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val suggestions = buildCourtNameSuggestions(court)
    Card(modifier) {
        Column(Modifier.fillMaxWidth().padding(14.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Text("Проверка суда", style = MaterialTheme.typography.titleSmall)
            Text("Подсказки проверят написание локально и не обращаются к интернету.", color = MaterialTheme.colorScheme.onSurfaceVariant)
            ChipFlow {
                // At most six suggestions are shown, whatever buildCourtNameSuggestions returns.
                suggestions.take(6).forEach { item ->
                    FilterChip(selected = false, onClick = { }, label = { Text(item) })
                }
                AssistChip(onClick = onCheckFeedback, label = { Text("Проверить") })
            }
            if (feedback.isNotBlank()) Information(feedback)
        }
    }
}

@Composable
fun StageEditor(
    initial: StageRecord,
    dateDelegate: MutableState<String>,
    noteDelegate: MutableState<String>,
    onCancel: () -> Unit,
    onSave: (StageRecord) -> Unit,
) {
    val isNew = initial.title.isBlank()
    val titleSpeech = rememberSpeechToText("stage_title", initial.title)
    val noteSpeech = rememberSpeechToText("stage_note", initial.note)
    // Only the title is held here. Date and note live in caller-owned states and outlive this
    // composable.
    var title by rememberSaveable(initial.id) { mutableStateOf(initial.title) }
    val dueDate by dateDelegate
    val note by noteDelegate
    BackHandler(onBack = onCancel)
    Card(Modifier.widthIn(max = 760.dp)) {
        Column(
            Modifier.fillMaxWidth().padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            if (isNew) Text("Новый срок", style = MaterialTheme.typography.titleLarge)
            // When the caller's date is blank, the field displays initial.dueDate. Any edit writes
            // to the caller-owned delegate.
            DateInputField(dueDate.ifBlank { initial.dueDate }, { dateDelegate.value = it }, "Дата срока", modifier = Modifier.fillMaxWidth())
            SpeechTextField(
                title,
                { title = it },
                "Что нужно сделать",
                titleSpeech,
                allowQuick = false,
                placeholder = "Что нужно сделать",
                modifier = Modifier.fillMaxWidth(),
            )
            SpeechTextField(
                note,
                { noteDelegate.value = it },
                "Заметка",
                noteSpeech,
                allowQuick = false,
                minLines = 3,
                placeholder = "Короткая заметка",
                modifier = Modifier.fillMaxWidth(),
            )
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
                // Save stays enabled only while the delegate date is nonblank. A blank title is
                // saved as "Дата в деле".
                Button(
                    onClick = {
                        onSave(
                            initial.copy(
                                title = title.ifBlank { "Дата в деле" },
                                dueDate = dueDate,
                                note = note,
                            ),
                        )
                    },
                    enabled = dueDate.isNotBlank(),
                ) { Text("Сохранить") }
                TextButton(onClick = onCancel) { Text("Вернуться назад") }
            }
        }
    }
}

@Composable
fun RichTextLibraryEditor(
    initial: RichTextLibraryItem,
    value: String,
    cursor: Int,
    clipboardText: String,
    onValueChange: (String, Int) -> Unit,
    onSelectedChange: (Int) -> Unit,
    onPastePlain: () -> Unit,
    onPasteAppend: () -> Unit,
    onPasteSmart: () -> Unit,
    onUndo: () -> Unit,
    onRedo: () -> Unit,
    onCopySelection: () -> Unit,
    onCutSelection: () -> Unit,
    onCapitalizeSelection: () -> Unit,
    onInsertTimestamp: () -> Unit,
    onCancel: () -> Unit,
    onSave: (String) -> Unit,
    onRequestAi: () -> Unit = {},
) {
    // The current text and cursor become the item editor's starting state.
    RichTextLibraryItemEditor(
        initial = initial,
        initialText = value,
        initialCursor = cursor,
        clipboardText = clipboardText,
        onSave = onSave,
        onRequestAi = onRequestAi,
        onCancel = onCancel,
    )
}

@Composable
fun HearingEditor(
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
    definitions: List<CustomFieldDefinition>,
    initial: Map<String, String>,
    customDelegate: MutableState<Map<String, String>>,
    record: HearingRecord?,
    onCancel: () -> Unit,
    onSave: () -> Unit,
) {
    // All hearing fields are caller-owned states. onSave takes no arguments, so the caller reads
    // the values from these delegates.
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
    BackHandler(onBack = onCancel)
    Card(Modifier.widthIn(max = 760.dp)) {
        Column(
            Modifier.fillMaxWidth().padding(22.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            // With no record, the card renders empty. The return leaves only the Column content
            // lambda.
            val item = record ?: return@Column
            // Header with the case this hearing belongs to
            snapshot.cases.firstOrNull { it.id == item.caseId }?.let { caseRecord ->
                Text(caseRecord.title, style = MaterialTheme.typography.titleMedium)
                if (caseRecord.number.isNotBlank()) {
                    Text(caseRecord.number, color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
            }
            DateTimeFields(date, time, { date = it }, { time = it }, keyPrefix = "hearing")
            TimezoneField(zone) { zone = it }
            // Only the first gap applies when the date is blank. Example: date set with time and
            // zone blank gives "Время не указано. Часовой пояс не указан".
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
            // Suggestions come from courts of non-deleted cases and non-deleted hearings combined.
            CourtNameField(
                court,
                { court = it },
                snapshot.cases.filter { !it.deleted }.map { it.court } +
                    snapshot.hearings.filter { !it.deleted }.map { it.court },
                "Наименование суда заседания",
                "hearing_court_name",
            )
            // An empty string stands for an unset instance.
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
                // Edits go through changed(). The initial map and the profile's default timezone
                // are passed through to the field editor.
                CustomFieldsEditor(definitions, custom, initial, snapshot.profile.defaultTimezone) { id, value ->
                    custom = custom.changed(id, value)
                }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                Button(onClick = onSave) { Text("Сохранить") }
                TextButton(onClick = onCancel) { Text("Вернуться назад") }
            }
        }
    }
}

@Composable
fun DocumentSearchDialog(
    documents: List<DocumentRecord>,
    onDismiss: () -> Unit,
) {
    BackHandler(onBack = onDismiss)
    var query by rememberSaveable { mutableStateOf("") }
    // The query is trimmed and lowercased; Kotlin's lowercase() uses the root locale, which also
    // handles Cyrillic. Matching is a case-insensitive substring test on title, text and file
    // name.
    val normalized = query.trim().lowercase()
    // Newest first by updatedAt. A blank query shows the 12 latest documents, and a non-blank one
    // shows up to 30 matches.
    val results = documents
        .sortedByDescending { it.updatedAt }
        .let { list ->
            if (normalized.isBlank()) list.take(12)
            else list.filter { document ->
                listOf(document.title, document.text, document.fileName).any { value ->
                    value.lowercase().contains(normalized)
                }
            }.take(30)
        }

    Dialog(onDismissRequest = onDismiss) {
        PanelSurface(Modifier.widthIn(max = 760.dp).heightIn(min = 320.dp, max = 760.dp)) {
            Column(
                Modifier
                    .fillMaxSize()
                    .padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(14.dp),
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("Поиск по документам", style = MaterialTheme.typography.titleLarge, modifier = Modifier.weight(1f))
                    TextButton(onClick = onDismiss) { Text("Закрыть") }
                }
                OutlinedTextField(
                    value = query,
                    onValueChange = { query = it },
                    label = { Text("Поиск") },
                    placeholder = { Text("Например, ходатайство или договор") },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                )
                // With a blank query an empty list means there are no documents at all, hence the
                // hint to add DOCX.
                if (results.isEmpty()) {
                    InfoCard(
                        "Нет документов",
                        if (normalized.isBlank()) {
                            "Добавьте DOCX в основном разделе документов."
                        } else {
                            "По запросу ничего не найдено."
                        },
                    )
                } else {
                    LazyColumn(
                        Modifier.fillMaxWidth().weight(1f, fill = true),
                        verticalArrangement = Arrangement.spacedBy(12.dp),
                        contentPadding = PaddingValues(bottom = 8.dp),
                    ) {
                        // Lazy keys must be unique, so two documents sharing an id would make the
                        // list throw.
                        items(results, key = { it.id }) { document ->
                            Card(Modifier.fillMaxWidth()) {
                                Column(Modifier.fillMaxWidth().padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                                    // A blank title falls back to the file name.
                                    Text(document.title.ifBlank { document.fileName }, style = MaterialTheme.typography.titleMedium)
                                    Text(document.templateCategory, color = MaterialTheme.colorScheme.primary)
                                    Text(formatTimestamp(document.updatedAt), color = MaterialTheme.colorScheme.onSurfaceVariant)
                                    // The preview is the first 220 characters. If those are all
                                    // whitespace, the placeholder shows even when later text
                                    // exists.
                                    Text(document.text.take(220).ifBlank { "Пустой документ" })
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
