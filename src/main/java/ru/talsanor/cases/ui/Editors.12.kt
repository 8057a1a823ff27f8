package ru.talsanor.cases.ui

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import ru.talsanor.cases.domain.ChoiceOption
import ru.talsanor.cases.domain.FieldDefinition
import ru.talsanor.cases.domain.FieldScope
import ru.talsanor.cases.domain.FieldType

// Validates the order, builds the field definition from the editor's state and saves it.
private fun saveFieldDefinition(vm: TalsanorViewModel, state: ScreenState, record: FieldDefinition, orderDelegate: MutableState<String>, typeDelegate: MutableState<String>, revisionDelegate: MutableLongState, labelDelegate: MutableState<String>, scopeDelegate: MutableState<String>, hiddenDelegate: MutableState<Boolean>, optionIdsDelegate: MutableState<List<String>>, optionLabelsDelegate: MutableState<List<String>>) {
    // Blank, non-numeric or out-of-Int-range text gives null, which shows an error and saves
    // nothing.
    val n = fieldEditorOrder(orderDelegate).toIntOrNull()
    if (n == null) vm.showError("Порядок должен быть целым числом.", state.workspaceKey) else {
        // valueOf throws if the text matches no FieldType constant name.
        val selectedType = FieldType.valueOf(fieldEditorType(typeDelegate))
        // Options are kept only for CHOICE, so saving under another type drops them. The ids list
        // sets how many options there are; labels past its end are ignored.
        val value = record.copy(
            revision = fieldEditorRevision(revisionDelegate),
            label = fieldEditorLabel(labelDelegate),
            scope = FieldScope.valueOf(fieldEditorScope(scopeDelegate)),
            type = selectedType,
            order = n,
            hidden = fieldEditorHidden(hiddenDelegate),
            options = if (selectedType == FieldType.CHOICE) fieldEditorOptionIds(optionIdsDelegate).mapIndexed { index, id ->
                // Options without a matching label get an empty one.
                ChoiceOption(id, fieldEditorOptionLabels(optionLabelsDelegate).getOrElse(index) { "" })
            } else emptyList()
        )
        vm.saveThen("home", state.workspaceKey) { repository -> repository.saveField(value) }
    }
}
