/*
 * Selects and displays history entries for the snapshot's owner whose summary is one of three
 * fixed texts. appliedSourceHistory filters and orders these entries. AppliedSourceHistoryCard
 * renders one entry and looks up its case in the same snapshot.
 */
package ru.talsanor.cases.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import ru.talsanor.cases.domain.AppSnapshot
import ru.talsanor.cases.domain.HistoryEntry
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

internal fun appliedSourceHistory(snapshot: AppSnapshot): List<HistoryEntry> =
    snapshot.history
        .filter {
            // The summary must match one of these texts exactly, so any change in wording where
            // entries are written removes them from this list.
            it.ownerId == snapshot.ownerId && it.summary in setOf(
                "Автоматически обновлено с сайта суда",
                "Автоматически применены сведения сайта суда",
                "Автоматически обновлены сведения дела с сайта суда"
            )
        }
        .sortedWith(compareByDescending<HistoryEntry> { it.atMillis }.thenBy { it.id })

@Composable
internal fun AppliedSourceHistoryCard(entry: HistoryEntry, snapshot: AppSnapshot) {
    // Null when the case is not in the snapshot. The card then omits the title and number.
    val record = snapshot.cases.firstOrNull { it.id == entry.caseId }
    Card(
        Modifier
            .fillMaxWidth()
            .testTag("applied_source_${entry.id}")
    ) {
        Column(
            Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            Text(entry.summary, style = MaterialTheme.typography.titleMedium)
            record?.let { item ->
                Text(item.title, style = MaterialTheme.typography.bodyLarge)
                if (item.number.isNotBlank()) Text(item.number)
            }
            // Shown as day.month.year hours:minutes in the device's default time zone.
            Text(
                Instant.ofEpochMilli(entry.atMillis)
                    .atZone(ZoneId.systemDefault())
                    .format(DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm")),
                style = MaterialTheme.typography.bodySmall
            )
            entry.changes.forEach { change ->
                Text(change.label, style = MaterialTheme.typography.labelLarge)
                // A source_update change shows only its after text. Any other change shows both
                // values, using a placeholder label in place of null.
                if (change.field == "source_update") {
                    Text(change.after.orEmpty(), style = MaterialTheme.typography.bodySmall)
                } else {
                    Text("Было: ${change.before ?: "Не заполнено"}")
                    Text("Стало: ${change.after ?: "Не заполнено"}")
                }
            }
        }
    }
}
