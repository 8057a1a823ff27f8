package ru.talsanor.cases.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.text.input.KeyboardType
import ru.talsanor.cases.domain.AppSnapshot
import ru.talsanor.cases.domain.ChoiceOption
import ru.talsanor.cases.domain.FieldDefinition
import ru.talsanor.cases.domain.FieldScope
import ru.talsanor.cases.domain.FieldType

// Field settings screen; the editing state is kept per field id and survives recreation.
@Composable
fun FieldEditor(
    record: FieldDefinition,
    snapshot: AppSnapshot,
    state: ScreenState,
    vm: TalsanorViewModel,
    onBack: () -> Unit,
) {
    // Keyed on record.id, so opening another field resets every draft value instead of carrying it
    // over.
    var label by rememberSaveable(record.id) { mutableStateOf(record.label) }
    var type by rememberSaveable(record.id) { mutableStateOf(record.type.name) }
    var scope by rememberSaveable(record.id) { mutableStateOf(record.scope.name) }
    var order by rememberSaveable(record.id) { mutableStateOf(record.order.toString()) }
    var hidden by rememberSaveable(record.id) { mutableStateOf(record.hidden) }
    // Ids and labels are parallel lists; index i of both describes the same option.
    var optionIds by rememberSaveable(record.id) { mutableStateOf(record.options.map(ChoiceOption::id)) }
    var optionLabels by rememberSaveable(record.id) { mutableStateOf(record.options.map(ChoiceOption::label)) }
    // Revision the edit started from; sent back with the save.
    var revision by rememberSaveable(record.id) { mutableLongStateOf(record.revision) }
    // Deleted values don't count, so a field whose values were all deleted is not in use.
    val inUse = snapshot.fieldValues.any { it.definitionId == record.id && !it.deleted }
    // Unsaved changes against the stored definition.
    val dirty = label != record.label ||
        type != record.type.name ||
        scope != record.scope.name ||
        order != record.order.toString() ||
        hidden != record.hidden ||
        optionIds != record.options.map(ChoiceOption::id) ||
        optionLabels != record.options.map(ChoiceOption::label)
    // A revision of 0 marks a field that was never saved, hence the "new field" title.
    EditorScaffold(
        if (record.revision == 0L) "Новое поле" else "Настройка поля", dirty, state.saving, state.error,
        onBackClick = onBack,
        onSaveClick = {
            vm.saveFieldDefinition(
                FieldDefinition(
                    id = record.id,
                    revision = revision,
                    deleted = record.deleted,
                    key = record.key,
                    label = label.trim(),
                    type = FieldType.valueOf(type),
                    scope = FieldScope.valueOf(scope),
                    required = record.required,
                    order = order.toIntOrNull() ?: record.order,
                    hidden = hidden, options = optionIds.cleanLabels(optionLabels),
                    optionAliases = optionIds.optionAliases(),
                ),
            )
        },
        "field_save",
    ) {
        FormSection("Общее") {
            SaveTextField(label, { label = it }, "Название", false, FieldTags.FieldLabel, tall = true, "Как поле называется в карточке.")
            // The change handler ignores input, so type keeps the stored enum name and valueOf on
            // save cannot fail.
            SaveTextField(type, {}, "Тип", true, FieldTags.FieldType, leading = FieldType.valueOf(type).icon, interactionLabel = "Тип поля", helper = "Менять тип у заполненного поля нельзя — введите другое название.")
            if (type == FieldType.Dropdown.name) {
                DropdownChoicesEditor(optionIds, optionLabels, readOnly = false, data = snapshot.fieldValues)
            }
            // Only these two names can be chosen, which keeps FieldScope.valueOf on save valid.
            DropdownField(scope, { scope = it }, "Где заполнять", FieldTags.FieldScope, listOf(FieldScope.Global.name, FieldScope.Case.name), { if (it == FieldScope.Global.name) "Для всех процессов" else "Только в процессе" }, interactionLabel = "Где заполнять поле")
            // The switch shows visibility, the inverse of hidden.
            FormRow("Показывать в карточке") { StrikeSwitch(!hidden, { hidden = !it }) }
            // Keeps digits only and drops leading zeros, so "007" becomes "7" and an empty or
            // all-zero entry becomes "0". A value too large for Int fails toIntOrNull on save, and
            // the stored order is kept.
            SaveTextField(order, { order = it.filter(Char::isDigit).trimStart('0').ifEmpty { "0" } }, "Порядок", false, FieldTags.FieldOrder, keyboard = KeyboardType.Number, helper = "Чем меньше число — тем выше поле в карточке.")
        }
        FormSection("Управление") {
            if (inUse) Text("Поле уже заполнено, его нельзя удалить.", color = Muted)
        }
    }
}
