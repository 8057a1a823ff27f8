package ru.talsanor.cases.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import ru.talsanor.cases.domain.HistoryEntry

@Composable
private fun HistoryCard(entry: HistoryEntry) {
    // Keyed only on atMillis, so the device zone read here stays in use until the timestamp
    // changes.
    val dateTime = remember(entry.atMillis) {
        Instant.ofEpochMilli(entry.atMillis)
            .atZone(ZoneId.systemDefault())
            .format(DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm"))
    }
    // Keyed on entry.id, so a card reused for another entry starts collapsed, while the flag
    // survives configuration changes and recreation.
    var expanded by rememberSaveable(entry.id) { mutableStateOf(false) }

    Surface(
        shape = RoundedCornerShape(8.dp),
        color = MaterialTheme.colorScheme.surfaceVariant
    ) {
        Column(modifier = Modifier.fillMaxWidth().padding(12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Text(entry.summary, style = MaterialTheme.typography.titleSmall)
            Text(dateTime, style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurfaceVariant)

            val detailedText = entry.changes.joinToString("\n\n") { change ->
                val before = change.before?.takeIf { it.isNotBlank() } ?: "Не заполнено"
                val after = change.after?.takeIf { it.isNotBlank() } ?: "Не заполнено"
                "${change.label}\nБыло: $before\nСтало: $after"
            }
            // Blank only when changes is empty, since each change adds at least its label and the
            // "Было:"/"Стало:" lines.
            if (detailedText.isNotBlank()) {
                SelectionContainer {
                    // Collapsed text is cut at 5 lines with an ellipsis.
                    Text(
                        text = detailedText,
                        style = MaterialTheme.typography.bodyMedium,
                        maxLines = if (expanded) Int.MAX_VALUE else 5,
                        overflow = TextOverflow.Ellipsis
                    )
                }
                // Toggle is offered only for long or multi-change entries
                if (detailedText.length > 220 || entry.changes.size > 1) {
                    TextButton(onClick = { expanded = !expanded }) {
                        Text(if (expanded) "Свернуть" else "Показать изменения")
                    }
                }
            }
        }
    }
}
