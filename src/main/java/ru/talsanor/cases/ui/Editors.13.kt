package ru.talsanor.cases.ui

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.input.KeyboardType
import ru.talsanor.cases.domain.AppSnapshot
import ru.talsanor.cases.domain.FieldDefinition
import ru.talsanor.cases.domain.FieldScope
import ru.talsanor.cases.domain.FieldType
import ru.talsanor.cases.domain.FieldValueData
import ru.talsanor.cases.domain.newId

@Composable
private fun FieldEditor(
    record: FieldDefinition?,
    snapshot: AppSnapshot,
    state: ScreenState,
    model: TalsanorViewModel,
    onClose: () -> Unit,
) {
    // State is keyed on record, so opening a different record resets every input instead of
    // keeping the previous record's edits.
    var label by rememberSaveable(record) { mutableStateOf(record?.label.orEmpty()) }
    var scope by rememberSaveable(record) { mutableStateOf((record?.scope ?: FieldScope.CASE).name) }
    var type by rememberSaveable(record) { mutableStateOf((record?.type ?: FieldType.TEXT).name) }
    var order by rememberSaveable(record) { mutableStateOf((record?.order ?: 100).toString()) }
    val optionIds = rememberSaveable(record, saver = StringListSaver) { mutableStateOf(record?.chips?.map { it.id } ?: emptyList()) }
    val optionLabels = rememberSaveable(record, saver = StringListSaver) { mutableStateOf(record?.chips?.map { it.label } ?: listOf("")) }
    var hidden by rememberSaveable(record) { mutableStateOf(record?.isHidden == true) }
    var changeReason by rememberSaveable(record) { mutableStateOf("") }
    var error by rememberSaveable(record) { mutableStateOf("") }
    var deleteRequest by rememberSaveable(record) { mutableStateOf(false) }
    // A field counts as used only through a non-deleted value. Once used, its scope and type are
    // locked and deletion turns into hiding.
    val inUse = record != null && snapshot.fieldValues.any { it.definitionId == record.id && !it.isDeleted }
    // onDelete is non-null only for an existing, used record, and it opens the hide confirmation
    // rather than deleting.
    EditorScaffold(title = if (record == null) "Новое поле" else "Изменить поле", error = error, onClose = onClose, onSave = {
        try {
            when (record) {
                // Order text that isn't a number falls back to 100 and negatives clamp to 0. For
                // example, "abc" gives 100 and "-5" gives 0. Blank option labels are dropped
                // before creating.
                null -> model.addField(scope, label, type, order.toIntOrNull()?.coerceAtLeast(0) ?: 100, optionLabels.filter { it.isNotBlank() })
                else -> model.updateField(
                    record,
                    label,
                    if (inUse) record.scope.name else scope,
                    if (inUse) record.type.name else type,
                    order.toIntOrNull()?.coerceAtLeast(0) ?: 100,
                    hidden,
                    optionLabels,
                    changeReason,
                )
            }
            // The error is cleared before closing, so a reopened saved state doesn't show a stale
            // message.
            error = ""
            onClose()
        } catch (e: IllegalArgumentException) {
            // Only IllegalArgumentException is shown in the form; any other exception propagates.
            error = e.requireMessage()
        }
    }, onDelete = record?.takeIf { inUse }?.let { { deleteRequest = true } }, deleteConfirmation = "Поле используется в истории изменений, поэтому не будет удалено физически. Можно скрыть поле из формы: значения и история сохранятся.") {
        OutlinedTextField(label, { label = it }, Modifier.fillMaxWidth().testTag("field_name"), label = { Text("Название") })
        if (inUse) {
            Information("Поле уже используется. Его можно переименовать или скрыть; тип и область остаются прежними.")
            // inUse implies record is non-null here.
            Text("${record!!.scope.label} · ${record.type.label}")
        } else {
            ChoiceField(
                label = "Где показывать",
                selectedId = scope,
                options = FieldScope.entries.map { it.name to it.label },
                onSelected = { scope = it },
            )
            ChoiceField(
                label = "Тип значения",
                selectedId = type,
                options = FieldType.entries.map { it.name to it.label },
                onSelected = { type = it },
            )
        }
        OutlinedTextField(
            value = order,
            onValueChange = { order = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Порядок") },
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
        )
        // type holds the enum name, so it is compared as a string.
        if (type == "CHOICE") {
            SectionTitle("Варианты выбора")
            // optionIds and optionLabels are parallel lists matched by index. key(optionId) ties
            // each text field to its option, not its position, so removing one doesn't shift
            // another's state.
            optionIds.value.forEachIndexed { index, optionId ->
                key(optionId) {
                    // getOrElse covers a labels list shorter than the ids list.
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
                        value.definitionId == record?.id && (value.value as? FieldValueData.ChoiceValue)?.optionId == optionId
                    }
                    // Unlike inUse, this check also counts deleted values.
                    if (used) {
                        Text(
                            "Вариант используется; значение сохранится при переименовании.",
                            style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                    } else {
                        // Both lists drop the same index to stay aligned.
                        TextButton(onClick = {
                            optionIds.value = optionIds.value.filterIndexed { itemIndex, _ -> itemIndex != index }
                            optionLabels.value = optionLabels.value.filterIndexed { itemIndex, _ -> itemIndex != index }
                        }) { Text("Удалить") }
                    }
                }
            }
            // A new option gets a fresh id and an empty label, appended to both lists together.
            OutlinedButton(
                onClick = {
                    optionIds.value = optionIds.value + newId()
                    optionLabels.value = optionLabels.value + ""
                },
                modifier = Modifier.fillMaxWidth(),
            ) { Text("Добавить вариант") }
        }
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Checkbox(checked = hidden, onCheckedChange = { hidden = it })
            Text("Скрыть из формы", Modifier.weight(1f))
        }
        Text("Скрытие сохраняет значения и историю. Переименование не создаёт новое поле.", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
    }
    if (deleteRequest) {
        // The dialog is reachable only via onDelete, which requires a record.
        AlertDialog(onDismissRequest = { deleteRequest = false }, title = { Text("Скрыть поле?") }, text = { Text("Значения и история сохранятся.") }, dismissButton = { TextButton(onClick = { deleteRequest = false }) { Text("Отмена") } }, confirmButton = { Button(onClick = { deleteRequest = false; model.hideField(record!!.id); onClose() }) { Text("Скрыть") } })
    }
}
