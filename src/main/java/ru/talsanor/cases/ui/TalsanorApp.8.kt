package ru.talsanor.cases.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.dp
import ru.talsanor.cases.domain.AppSnapshot
import ru.talsanor.cases.domain.CaseRecord

// Cases list content: the sync banner, search box, court drafts, filter chips, the count label,
// the empty-state message and the case items.
private fun LazyListScope.casesPageContent(
    state: ScreenState,
    vm: TalsanorViewModel,
    filterState: MutableState<String>,
    snapshot: AppSnapshot,
    records: List<CaseRecord>,
    query: String,
    onQuery: (String) -> Unit,
) {
    // The sync banner appears only while the bridge is attached.
    if (state.bridgeAttached) item { SyncStatusBanner(state, vm) }
    item { SearchBox(query = query, onChange = onQuery) }
    // Court previews not yet turned into a case, consumed by a request or recorded in history.
    val visibleDrafts = state.sync.courtPreviews.filterKeys { id ->
        snapshot.cases.none { it.id == id } &&
            snapshot.courtRequests.none { it.caseId == id && it.kind == "preview" && it.phase == "consumed" } &&
            snapshot.history.none { it.entityKind == "case" && it.entityId == id }
    }
    // The "court-draft-" prefix keeps these keys apart from the case items below, which are keyed
    // by the bare record id; keys in one lazy list must be unique.
    items(visibleDrafts.entries.toList(), key = { "court-draft-${it.key}" }) { (id, preview) ->
        CourtImportDraftCard(
            preview = preview,
            onConfirm = { vm.confirmCourtPreview(id, preview.previewToken) },
            onDiscard = { vm.discardCourtPreview(id) },
        )
    }
    item {
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            listOf("active" to "В работе", "archive" to "Архив", "all" to "Все").forEach { (value, label) ->
                FilterChip(selected = filterState.value == value, onClick = { filterState.value = value }, label = { Text(label) })
            }
        }
    }
    item { Text("Дел: ${records.size}", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelLarge) }
    if (records.isEmpty()) {
        // A non-blank query takes priority, so "Архив пока пуст" shows only when nothing is being
        // searched.
        item { EmptyMessage(if (query.isNotBlank()) "Совпадений нет" else if (filterState.value == "archive") "Архив пока пуст" else "Дела пока не добавлены", if (query.isNotBlank()) "Попробуйте часть номера, название суда, заметку или значение дополнительного поля." else "Нажмите «+», чтобы создать дело. Ссылка на сайт суда необязательна.") }
    }
    items(records, key = { it.id }) { record ->
        val observations = state.observationSheets(record.id)
        // Prefer the sheet still open (resolution "none", not archived); otherwise fall back to
        // the first sheet. With no sheets the card gets empty sections.
        val activeObservation = observations.firstOrNull { it.resolution == "none" && it.archivedAtMillis == 0L } ?: observations.firstOrNull()
        // Refresh is offered only for unarchived cases that have a court URL; null hides it.
        CaseCard(
            card = record,
            sections = activeObservation?.sections.orEmpty(),
            onRefresh = if (record.archivedAtMillis == 0L && record.caseUrl.isNotBlank()) { { vm.enqueueCaseSync(record.id) } } else null,
            sync = snapshot.monitors.firstOrNull { it.caseId == record.id },
            linkedData = state.sync.caseLinkedData[record.id],
            isHttp = state.bridgeAttached,
            onArchive = { vm.archiveCase(record.id) },
            onToggleFavorite = { vm.toggleFavorite("case", record.id) },
            onAiDraft = { vm.enqueueAiDraft(record) },
            onAiCompare = { vm.enqueueAiCompare(record) },
            onAddDeadline = { vm.addDeadline(record) },
        )
    }
}
