package ru.talsanor.cases.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import ru.talsanor.cases.domain.AppSnapshot
import ru.talsanor.cases.domain.FieldDefinition

// Fields screen: the list of non-deleted field definitions, sorted by scope,
// order and label, with a checkbox that reveals hidden fields and a sync
// banner shown while the bridge is attached.
@Composable
private fun FieldsPage(snapshot: AppSnapshot, vm: TalsanorViewModel, state: ScreenState) {
    // Saveable, so the toggle survives configuration changes.
    var showHidden by rememberSaveable { mutableStateOf(false) }
    // Deleted definitions are always dropped, even with the checkbox on; hidden ones pass only
    // when it is on.
    val records = snapshot.definitions
        .filter { !it.deleted && (showHidden || !it.hidden) }
        .sortedWith(compareBy<FieldDefinition> { it.scope }.thenBy { it.order }.thenBy { it.label })
    LazyColumn(
        modifier = Modifier.widthIn(max = 840.dp).fillMaxSize().testTag("fields_list"),
        contentPadding = PaddingValues(start = 20.dp, top = 12.dp, end = 20.dp, bottom = 96.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        if (state.bridgeAttached) item { SyncStatusBanner(state, vm) }
        item { Text("Поля", style = MaterialTheme.typography.titleLarge) }
        item {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
                Checkbox(
                    checked = showHidden,
                    onCheckedChange = { showHidden = it },
                )
                Text("Показывать скрытые поля")
            }
        }
        // This also shows when fields exist but all are hidden and the checkbox is off.
        if (records.isEmpty()) item { Text("Полей пока нет.", style = MaterialTheme.typography.bodyLarge) }
        // Keys must be unique among the shown records, since LazyColumn rejects duplicate keys;
        // keying by id keeps each item's state when the sort reorders it.
        items(records, key = { it.id }) { FieldItem(it, vm, state) }
    }
}
