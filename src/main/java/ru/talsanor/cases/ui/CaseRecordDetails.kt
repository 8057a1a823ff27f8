/*
 * Shows a case record's summary in a padded column: the title, optional number and court, the work
 * status, the sync label, then one hearing line from the snapshot. A dated next hearing is shown
 * with its formatted schedule. Otherwise a muted note appears only when some non-deleted planned
 * hearing has no local date, and nothing is drawn if there is none.
 */
package ru.talsanor.cases.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ru.talsanor.cases.domain.AppSnapshot
import ru.talsanor.cases.domain.CaseRecord
import ru.talsanor.cases.domain.HearingStatus
import ru.talsanor.cases.domain.displaySchedule
import ru.talsanor.cases.domain.nextDatedHearing

@Composable internal fun CaseRecordDetails(record: CaseRecord, state: ScreenState, snapshot: AppSnapshot) {
    Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(7.dp)) {
        Text(record.title, style = MaterialTheme.typography.titleMedium)
        // A blank number or court is skipped rather than drawn as an empty Text, which would still
        // take a 7 dp gap in the column.
        if (record.number.isNotBlank()) Text(record.number, style = MaterialTheme.typography.bodyLarge)
        if (record.court.isNotBlank()) Text(record.court, style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
        Text(record.workStatus.label, style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.primary)
        // The sync label is looked up by record id in the screen state.
        RecordSyncLabel(state, record.id)
        // Without a dated hearing, hint at planned hearings that still lack a date
        snapshot.nextDatedHearing(record.id)?.let { Text("Ближайшая дата: ${displaySchedule(it.schedule)}", style = MaterialTheme.typography.bodyMedium) } ?: if (snapshot.hearingsFor(record.id).any { !it.deleted && it.status == HearingStatus.PLANNED && it.schedule.localDate == null }) Text("Есть заседание без даты", style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurfaceVariant) else Unit
    }
}
