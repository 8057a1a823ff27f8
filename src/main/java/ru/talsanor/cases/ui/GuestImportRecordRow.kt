/*
 * Renders one selectable row of a guest import list, showing a case record's title, number, counts
 * and status notes. Tapping anywhere on the row adds or removes the record's id in a selection
 * list owned by the caller and shared through selectedState. The checked flag comes from the
 * caller and is not derived from that list here, so the caller must keep the two consistent. Rows
 * already added, rows with a problem, and rows shown while canChoose is false are shown but cannot
 * be toggled.
 */
package ru.talsanor.cases.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp

@Composable
internal fun GuestImportRecordRow(
    checked: Boolean,
    canChoose: Boolean,
    record: GuestCaseUi,
    selectedState: MutableState<List<String>>,
) {
    // Delegating through the state means that assigning selected writes back to the caller's list
    // and recomposes every reader of it.
    var selected by selectedState
    // For example, canChoose true with alreadyAdded false and a non-null problem still gives
    // false, which disables both the row toggle and the checkbox.
    val selectable = canChoose && !record.alreadyAdded && record.problem == null
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .toggleable(
                value = checked,
                enabled = selectable,
                role = Role.Checkbox,
                onValueChange = { value ->
                    selected = if (value) (selected + record.id).distinct() else selected - record.id
                },
            )
            .padding(12.dp)
            .testTag("guest_case_${record.id}"),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Passing a null onCheckedChange leaves click handling to the row's toggleable, so each
        // tap is handled once and the whole row is the touch target.
        Checkbox(checked = checked, onCheckedChange = null, enabled = selectable)
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(4.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Text(record.title, style = MaterialTheme.typography.bodyLarge)
            // A blank number gets no line at all rather than an empty gap.
            if (record.number.isNotBlank()) {
                Text(record.number, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
            }
            Text(
                "Заседаний: ${record.hearings} · событий: ${record.events}",
                style = MaterialTheme.typography.bodySmall,
            )
            Text(
                "Производств: ${record.enforcements} · выплат: ${record.payments}",
                style = MaterialTheme.typography.bodySmall,
            )
            // The linked-cases note appears only for a positive count, and says a link carries
            // over once both cases are in the account.
            if (record.links > 0) {
                Text(
                    "Связанных дел: ${record.links}. Связь переносится, когда оба дела добавлены в аккаунт.",
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            // The problem text is followed by a fixed hint to correct the record in the on-phone
            // mode and check the list again.
            record.problem?.let { problem ->
                Text(
                    "$problem Исправьте запись в режиме «На телефоне», затем проверьте список ещё раз.",
                    color = MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            if (record.alreadyAdded) {
                Text(
                    "Уже добавлено в этот аккаунт",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelMedium,
                )
            }
        }
    }
}
