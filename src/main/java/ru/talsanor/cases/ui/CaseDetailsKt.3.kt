package ru.talsanor.cases.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.dp
import ru.talsanor.cases.domain.AppSnapshot
import ru.talsanor.cases.domain.FieldScope
import ru.talsanor.cases.domain.FieldValueData
import ru.talsanor.cases.domain.displayValue

@Composable
fun CaseDetails(snapshot: AppSnapshot, caseId: String, onBack: () -> Unit, onEdit: (String) -> Unit, onCopyContent: (String) -> Unit, onReplaceDocuments: () -> Unit, onDeleteDocuments: () -> Unit, onDeleteFile: (String) -> Unit, onDeleteCase: (String) -> Unit) {
    // Null means no delete confirmation is pending.
    var deleteTarget by remember { mutableStateOf<String?>(null) }
    // Dismisses the pending delete confirmation
    TextButton(
        onClick = { deleteTarget = null },
        content = { Text("Отмена") }
    )
}

@Composable
fun ValueBlock(label: String, value: String) {
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text(
            label,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.labelLarge
        )
        // Makes only the value selectable for copying, not its label.
        SelectionContainer {
            Text(value, style = MaterialTheme.typography.bodyLarge)
        }
    }
}

@Composable
private fun ReadCustomValues(snapshot: AppSnapshot, scope: FieldScope, id: String) {
    // Fields whose value is FieldValueData.Empty are dropped so unfilled fields show no block; if
    // every value is empty, nothing is drawn.
    val values = snapshot.valuesFor(scope, id).filterValues { it != FieldValueData.Empty }
    if (values.isNotEmpty()) {
        Column(
            verticalArrangement = Arrangement.spacedBy(10.dp),
            horizontalAlignment = Alignment.Start
        ) {
            for ((key, value) in values) {
                // A value whose key matches no definition still shows, under the generic fallback
                // label. Hidden definitions get a suffix on their label rather than being left
                // out.
                val definition = snapshot.definitions.firstOrNull { it.id == key }
                ValueBlock(
                    (definition?.label ?: "Дополнительное поле") + if (definition?.hidden == true) " · скрытое" else "",
                    value.displayValue(definition)
                )
            }
        }
    }
}
