/*
 * Renders the parts of a case detail screen: the primary case facts, a next-hearing card, an
 * important-event card, a collapsible section header and the related-cases editor. Every
 * composable reads domain records passed in by the caller and reports user actions only through
 * callbacks, so none of them changes records itself. `summarizeNextHearing` is a plain function
 * whose result must be computed first and handed to `NextHearingCard`. The only local state is the
 * related-cases search text and pending unlink id, both in `rememberSaveable` keyed by owner and
 * case.
 */
package ru.talsanor.cases.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import java.time.Instant
import java.util.Locale
import ru.talsanor.cases.domain.AppSnapshot
import ru.talsanor.cases.domain.CaseEventRecord
import ru.talsanor.cases.domain.CaseEventStatus
import ru.talsanor.cases.domain.CaseLinkRecord
import ru.talsanor.cases.domain.CaseRecord
import ru.talsanor.cases.domain.HearingRecord
import ru.talsanor.cases.domain.HearingStatus
import ru.talsanor.cases.domain.PARTY_LABELS
import ru.talsanor.cases.domain.ScheduleRules
import ru.talsanor.cases.domain.displaySchedule
import ru.talsanor.cases.domain.scheduleClarification

/**
 * Stacks the case header and party lists in one column; the case number sits in a
 * `SelectionContainer` so it can be selected and copied, and court, instance and notes are emitted
 * only when non-blank.
 */
@Composable
internal fun CasePrimaryInfo(
    record: CaseRecord,
    facts: List<Pair<String, String>>
) {
    Column(
        Modifier
            .fillMaxWidth()
            .testTag("case_primary_info"),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Text(
            record.title,
            style = MaterialTheme.typography.headlineSmall,
            fontWeight = FontWeight.SemiBold,
            modifier = Modifier.testTag("case_detail_title")
        )
        if (record.number.isNotBlank()) {
            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Text("Номер дела", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelLarge)
                SelectionContainer {
                    Text(
                        record.number,
                        modifier = Modifier.testTag("case_detail_number"),
                        style = MaterialTheme.typography.bodyLarge
                    )
                }
            }
        }
        if (record.court.isNotBlank()) ValueBlock("Суд", record.court)
        if (record.instance.isNotBlank()) ValueBlock("Инстанция", record.instance)
        Text(
            "Статус работы: ${record.workStatus.label}",
            color = MaterialTheme.colorScheme.primary,
            style = MaterialTheme.typography.labelLarge
        )
        Text(
            record.proceedingType.label,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium
        )

        // Only the key court-site facts are shown in the primary block.
        facts
            .filter { (label, _) ->
                val normalizedLabel = label.lowercase()
                // Labels are matched by lowercase substrings, so a stem such as "категори" matches
                // any word ending after it; a fact whose label matches none of the five fragments
                // is not shown here at all.
                normalizedLabel.contains("категори") || normalizedLabel.contains("судья") ||
                    normalizedLabel.contains("предмет") || normalizedLabel.contains("состояние дела") ||
                    normalizedLabel.contains("статус дела")
            }
            .distinct()
            .take(8)
            .forEach { (label, value) ->
                if (value.length > 300) {
                    // Values longer than 300 characters are cut to three lines with an ellipsis
                    // and a pointer to the full court-site section; shorter ones go through
                    // `ValueBlock` untruncated. Before this, `distinct` drops only pairs identical
                    // in both label and value, then `take(8)` caps the rest, so ten matches with
                    // one exact duplicate still show eight.
                    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                        Text(label, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelLarge)
                        Text(value, maxLines = 3, overflow = TextOverflow.Ellipsis)
                        Text(
                            "Полностью — в разделе «Сведения сайта суда»",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodySmall
                        )
                    }
                } else {
                    ValueBlock(label, value)
                }
            }

        if (record.notes.isNotBlank()) {
            Column {
                Text("Заметка юриста", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelLarge)
                Text(
                    record.notes,
                    maxLines = 3,
                    overflow = TextOverflow.Ellipsis,
                    style = MaterialTheme.typography.bodyMedium
                )
            }
        }

        // An empty list shows "Не указаны" rather than hiding the block; several names are joined
        // one per line.
        ValueBlock("Истцы", record.plaintiffs.takeIf { it.isNotEmpty() }?.joinToString("\n") ?: "Не указаны")
        ValueBlock("Ответчики", record.defendants.takeIf { it.isNotEmpty() }?.joinToString("\n") ?: "Не указаны")
        // These four role keys are rendered in this fixed order, each only when its list exists
        // and is non-empty; a key missing from `PARTY_LABELS` is shown under its raw key as the
        // heading.
        listOf(
            "administrative_plaintiffs",
            "administrative_defendants",
            "accused",
            "criminal_defendants"
        ).forEach { key ->
            record.partyRoles[key]?.takeIf { it.isNotEmpty() }?.let { names ->
                ValueBlock(PARTY_LABELS[key] ?: key, names.joinToString("\n"))
            }
        }
    }
}

/**
 * Находит ближайшее предстоящее заседание по делу и собирает запланированные записи без точного времени.
 */
internal fun summarizeNextHearing(
    hearings: List<HearingRecord>,
    caseId: String,
    ownerId: String,
    now: Instant
): NextHearingSummary {
    // Only hearings that are not deleted, belong to this case and owner, and are still `PLANNED`
    // take part; hearings with any other status are ignored by both lists below.
    val activeForCase = hearings.filter {
        !it.deleted && it.caseId == caseId && it.ownerId == ownerId &&
            it.status == HearingStatus.PLANNED
    }
    // A hearing scheduled exactly at `now` still counts as future because the test is "not
    // before". Hearings whose instant has already passed fall into neither list. Ties on the
    // instant are broken by id, so the chosen nearest hearing is stable across recompositions.
    val futures = activeForCase
        .mapNotNull { hearing ->
            val instant = ScheduleRules.instant(hearing.schedule)
            if (instant != null && !instant.isBefore(now)) hearing to instant else null
        }
        .sortedWith(compareBy({ it.second }, { it.first.id }))
    // Hearings whose schedule yields no instant are collected separately. A missing date or time
    // is replaced by a fixed string so it can be compared as a string against present values; the
    // final tie-break is id.
    val incomplete = activeForCase
        .filter { ScheduleRules.instant(it.schedule) == null }
        .sortedWith(compareBy({ it.schedule.localDate ?: "9999" }, { it.schedule.localTime ?: "99:99" }, { it.id }))
    // `futureCount` includes the nearest hearing itself, so a case with three upcoming hearings
    // yields the earliest one and a count of 3.
    return NextHearingSummary(futures.firstOrNull()?.first, futures.size, incomplete)
}

/**
 * Shows the hearing chosen by `summarizeNextHearing` together with its edit and export actions,
 * followed by a warning block for hearings whose time needs clarification.
 */
@Composable
internal fun NextHearingCard(
    summary: NextHearingSummary,
    onEdit: (HearingRecord) -> Unit,
    onCalendar: (String) -> Unit,
    onShowAll: () -> Unit
) {
    Card(
        Modifier.fillMaxWidth().testTag("case_next_hearing"),
        shape = RoundedCornerShape(10.dp),
        colors = CardDefaults.cardColors(
            containerColor = MaterialTheme.colorScheme.surfaceVariant
        )
    ) {
        Column(
            Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            Text("Ближайшее заседание", style = MaterialTheme.typography.titleMedium)
            val nearest = summary.nearest
            if (nearest != null) {
                Text(
                    displaySchedule(nearest.schedule),
                    style = MaterialTheme.typography.titleLarge
                )
                if (nearest.court.isNotBlank()) Text(nearest.court)
                if (nearest.instance.isNotBlank()) Text(nearest.instance)
                if (nearest.place.isNotBlank()) Text("Место: ${nearest.place}")
                FlowRow(
                    horizontalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    TextButton(
                        onClick = { onEdit(nearest) },
                        modifier = Modifier.testTag("case_next_edit")
                    ) { Text("Изменить") }
                    // The export button appears only when the schedule has a local date, and it
                    // passes that date string to `onCalendar`.
                    nearest.schedule.localDate?.let { date ->
                        TextButton(
                            onClick = { onCalendar(date) },
                            modifier = Modifier.testTag("case_next_calendar")
                        ) { Text("Экспорт") }
                    }
                }
                // The nearest hearing is already on screen, so the button shows the remainder: a
                // `futureCount` of 3 gives "Ещё предстоящих: 2".
                if (summary.futureCount > 1) {
                    TextButton(
                        onClick = onShowAll,
                        modifier = Modifier.testTag("case_more_future")
                    ) { Text("Ещё предстоящих: ${summary.futureCount - 1}") }
                }
            } else if (summary.incomplete.isEmpty()) {
                Text("Нет назначенных предстоящих заседаний.")
            }
            if (summary.incomplete.isNotEmpty()) {
                // Only the first incomplete hearing in the sorted order is described, with a
                // generic hint if `scheduleClarification` returns null; this button and the "more"
                // button both lead to the same `onShowAll`.
                val sample = summary.incomplete.first()
                Text(
                    "Требуют уточнения: ${summary.incomplete.size}",
                    color = MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.labelLarge
                )
                Text(
                    displaySchedule(sample.schedule) + " · " +
                        (scheduleClarification(sample.schedule) ?: "Проверьте время")
                )
                TextButton(
                    onClick = onShowAll,
                    modifier = Modifier.testTag("case_incomplete_hearings")
                ) { Text("Показать и исправить") }
            }
        }
    }
}

/**
 * Computes its selection during composition from the raw event list, unlike the hearing card, and
 * emits nothing at all when there is nothing to show.
 */
@Composable
internal fun ImportantEventCard(
    events: List<CaseEventRecord>,
    caseId: String,
    ownerId: String,
    now: Instant,
    onEdit: (CaseEventRecord) -> Unit
) {
    val scheduled = events.filter {
        !it.deleted && it.ownerId == ownerId && it.caseId == caseId &&
            it.status == CaseEventStatus.PLANNED
    }
    // Events whose schedule yields no instant cannot be selected; they can only appear in the
    // clarification count below.
    val parsed = scheduled.mapNotNull { event -> ScheduleRules.instant(event.schedule)?.let { event to it } }
    // An overdue event takes precedence over an upcoming one, and among overdue events the oldest
    // wins. With one event due yesterday and another due tomorrow, yesterday's is shown under
    // "Просроченный срок".
    val overdue = parsed.filter { it.second.isBefore(now) }.minByOrNull { it.second }
    val upcoming = parsed.filter { !it.second.isBefore(now) }.minByOrNull { it.second }
    val selected = overdue ?: upcoming
    // The clarification count comes from `scheduleClarification` with the event subject, not from
    // the instant being null, so an event can be selected above and still be counted here.
    val incompleteCount = scheduled.count { scheduleClarification(it.schedule, subject = "события") != null }
    // The early return keeps an empty card from being drawn when there is neither a selected event
    // nor anything to clarify.
    if (selected == null && incompleteCount == 0) return

    Card(
        Modifier.fillMaxWidth().testTag("case_important_event"),
        shape = RoundedCornerShape(10.dp)
    ) {
        Column(
            Modifier.padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp)
        ) {
            if (selected != null) {
                val (event, _) = selected
                Text(
                    if (overdue != null) "Просроченный срок" else "Ближайшее событие или срок",
                    style = MaterialTheme.typography.titleSmall
                )
                Text(event.title, style = MaterialTheme.typography.bodyLarge)
                Text(displaySchedule(event.schedule), style = MaterialTheme.typography.bodyMedium)
                TextButton(onClick = { onEdit(event) }) { Text("Открыть") }
            }
            if (incompleteCount > 0) {
                Text(
                    "События, требующие уточнения: $incompleteCount",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall
                )
            }
        }
    }
}

/**
 * Renders the header button of a collapsible section; the expanded flag is owned by the caller,
 * which flips it in `onToggle`. The state description lets accessibility services announce whether
 * the section is open.
 */
@Composable
internal fun CaseDisclosure(
    title: String,
    count: Int,
    expanded: Boolean,
    onToggle: () -> Unit,
    tag: String,
    summary: String? = null,
    countLabel: String? = null
) {
    OutlinedButton(
        onClick = onToggle,
        modifier = Modifier.fillMaxWidth()
            .heightIn(min = 52.dp)
            .semantics {
                stateDescription = if (expanded) "Раздел раскрыт" else "Раздел свёрнут"
            }
            .testTag(tag)
    ) {
        // The weighted column takes all remaining width, which keeps the "Свернуть"/"Показать"
        // label at the trailing edge.
        Column(Modifier.weight(1f)) {
            // For title "Заседания" and count 3 the label reads "Заседания · 3"; with `countLabel`
            // "всего" it reads "Заседания · всего: 3".
            Text(
                if (countLabel == null) "$title · $count" else "$title · $countLabel: $count",
                style = MaterialTheme.typography.titleSmall
            )
            if (!summary.isNullOrBlank()) Text(summary, style = MaterialTheme.typography.bodySmall)
        }
        Text(if (expanded) "Свернуть" else "Показать", style = MaterialTheme.typography.labelMedium)
    }
}

@Composable
internal fun RelatedCasesContent(
    snapshot: AppSnapshot,
    caseId: String,
    busy: Boolean,
    onOpen: (String) -> Unit,
    onLink: (String) -> Unit,
    onUnlink: (CaseLinkRecord) -> Unit
) {
    // Keying on owner and case resets the search text and the pending unlink when either changes,
    // while the values still survive configuration changes.
    var search by rememberSaveable(snapshot.ownerId, caseId) { mutableStateOf("") }
    var pendingUnlink by rememberSaveable(snapshot.ownerId, caseId) { mutableStateOf<String?>(null) }
    val owner = snapshot.ownerId
    // Only live links of this owner for which `otherCaseId(caseId)` returns an id are kept,
    // meaning links that involve the current case.
    val existingLinks = snapshot.caseLinks
        .filter { !it.deleted && it.ownerId == owner && it.otherCaseId(caseId) != null }
    val casesById = snapshot.cases
        .filter { !it.deleted && it.ownerId == owner }
        .associateBy { it.id }
    // A link whose other case is deleted or missing is left out of the visible list but remains in
    // `existingLinks`, so that case is still excluded from the candidates below.
    val linkedSummaries = existingLinks.mapNotNull { link ->
        val otherId = link.otherCaseId(caseId) ?: return@mapNotNull null
        casesById[otherId]?.let { link to it }
    }

    Column(
        Modifier.fillMaxWidth().testTag("related_cases_content"),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        if (linkedSummaries.isEmpty()) Text("Связанных дел пока нет.", style = MaterialTheme.typography.bodyMedium)
        linkedSummaries.forEach { (link, other) ->
            Card(
                Modifier.fillMaxWidth(),
                colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceVariant)
            ) {
                Column(
                    Modifier.padding(12.dp),
                    verticalArrangement = Arrangement.spacedBy(4.dp)
                ) {
                    Text(other.title, style = MaterialTheme.typography.titleSmall)
                    if (other.number.isNotBlank()) Text("№ ${other.number}")
                    if (other.court.isNotBlank()) {
                        Text(other.court, style = MaterialTheme.typography.bodySmall)
                    }
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        TextButton(
                            onClick = { onOpen(other.id) },
                            modifier = Modifier.testTag("related_open_${other.id}")
                        ) { Text("Открыть") }
                        // The button only records the link id; the actual removal waits for
                        // confirmation in the dialog at the end.
                        TextButton(
                            onClick = { pendingUnlink = link.id },
                            enabled = !busy,
                            modifier = Modifier.testTag("related_remove_${other.id}")
                        ) { Text("Убрать связь") }
                    }
                }
            }
        }

        val linkedIds = existingLinks.mapNotNull { it.otherCaseId(caseId) }.toSet()
        // Candidates exclude the current case and every case already linked to it, so the same
        // link cannot be offered twice.
        val candidates = casesById.values.filter { it.id != caseId && it.id !in linkedIds }
        // The search field is hidden entirely when no case is left to link.
        if (candidates.isNotEmpty()) {
            OutlinedTextField(
                value = search,
                onValueChange = { search = it },
                label = { Text("Найти дело для связи") },
                modifier = Modifier.fillMaxWidth().testTag("related_case_search"),
                singleLine = true
            )
            if (search.isBlank()) {
                Text("Введите номер, название или суд, чтобы добавить связь.", style = MaterialTheme.typography.bodySmall)
            } else {
                // The query is trimmed and both it and each field are lowercased with the Russian
                // locale, so matching ignores case; any substring of the title, number or court
                // counts as a hit.
                val foldedSearch = search.trim().lowercase(Locale.forLanguageTag("ru-RU"))
                val filteredCandidates = candidates.filter { item ->
                    listOf(item.title, item.number, item.court).any {
                        it.lowercase(Locale.forLanguageTag("ru-RU")).contains(foldedSearch)
                    }
                }.sortedWith(compareBy({ it.title }))
                if (filteredCandidates.isEmpty()) {
                    Text("Совпадений нет.", style = MaterialTheme.typography.bodySmall)
                }
                // At most 20 buttons are drawn; each shows the non-blank parts of number and title
                // joined by " · ".
                filteredCandidates.take(20).forEach { candidate ->
                    OutlinedButton(
                        onClick = { onLink(candidate.id) },
                        enabled = !busy,
                        modifier = Modifier.fillMaxWidth()
                            .testTag("related_add_${candidate.id}")
                    ) {
                        Text(listOf(candidate.number, candidate.title).filter { it.isNotBlank() }.joinToString(" · "))
                    }
                }
                // The notice appears only when matches exceed the 20 shown, asking for a narrower
                // query.
                if (filteredCandidates.size > 20) {
                    Text("Показаны первые 20. Уточните поиск.", style = MaterialTheme.typography.bodySmall)
                }
            }
        }
    }

    // The dialog stays open while `pendingUnlink` matches a current link; if that link leaves the
    // snapshot, the dialog disappears even though the id stays set. Confirming clears the pending
    // id before calling `onUnlink`.
    existingLinks.firstOrNull { it.id == pendingUnlink }?.let { link ->
        AlertDialog(
            onDismissRequest = { pendingUnlink = null },
            title = { Text("Убрать связь дел?") },
            text = { Text("Связанные дела останутся без изменений; будет удалена только связка между ними.") },
            confirmButton = {
                TextButton(
                    onClick = {
                        pendingUnlink = null
                        onUnlink(link)
                    },
                    enabled = !busy,
                    modifier = Modifier.testTag("related_confirm_remove")
                ) { Text("Убрать") }
            },
            dismissButton = { TextButton(onClick = { pendingUnlink = null }) { Text("Отмена") } }
        )
    }
}
