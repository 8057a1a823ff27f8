/*
 * Provides validation helpers that throw ValidationException, formatters that turn dates,
 * schedules and field values into Russian display text, and queries over an AppSnapshot.
 * matchingCases is the search core: it builds one normalized text per case from the case, its
 * hearings, events, field values and history, and keeps a case only when every query token occurs
 * in that text. calendarEntries reuses that filter to choose which hearings and events appear,
 * then sorts them. Dates and times are held as ISO strings, so several steps compare and sort them
 * as plain text.
 */
package ru.talsanor.cases.domain

import java.text.Normalizer
import java.time.Instant
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale
import java.util.UUID

internal fun checkValue(ok: Boolean, message: String) {
    if (!ok) throw ValidationException(message)
}

fun requireUuid(value: String): String {
    val parsed = try { UUID.fromString(value) } catch (_: Exception) {
        throw ValidationException("Некорректный идентификатор записи")
    }
    // The round-trip check rejects any input that UUID.fromString accepts but that differs from
    // the canonical lowercase form, such as uppercase hex. Variant 2 is the standard RFC layout,
    // so only random v4 identifiers in that layout pass.
    checkValue(parsed.version() == 4 && parsed.variant() == 2 && parsed.toString() == value,
        "Ожидается UUID v4 в стандартной записи")
    return parsed.toString()
}

@JvmName("requireUuidExtension")
fun String.requireUuid(): String = requireUuid(this)

/**
 * Checks run in order and the first gap found is reported, so a missing date hides every later
 * problem. Null means the schedule resolves to an exact instant, and the last branch covers any
 * schedule that still fails to resolve.
 */
fun scheduleClarification(value: Schedule, subject: String = "заседания"): String? = when {
    value.localDate == null -> "Дата не назначена"
    value.localTime == null -> "Уточните время $subject"
    value.resolution == TimeResolution.AMBIGUOUS ->
        "Выберите смещение: это время встречается дважды"
    value.zoneId == null && value.offsetMinutes == null ->
        "Уточните часовой пояс"
    ScheduleRules.instant(value) == null ->
        "Точное время и часовой пояс требуют подтверждения"
    else -> null
}

/**
 * "2024-03-05" becomes "05.03.2024". A string that does not parse is shown unchanged, and null
 * gets the placeholder.
 */
fun displayDate(value: String?): String = value?.let {
    try {
        LocalDate.parse(it).format(DateTimeFormatter.ofPattern("dd.MM.yyyy"))
    } catch (_: Exception) { it }
} ?: "Дата не назначена"

fun displaySchedule(value: Schedule): String = buildString {
    append(displayDate(value.localDate))
    if (value.localTime != null) append(" · ${value.localTime}")
    else if (value.localDate != null) append(" · время не указано")
    // A zone id takes priority, so the offset is shown only when no zone is set.
    when {
        value.zoneId != null -> append(" · ${value.zoneId}")
        value.offsetMinutes != null -> {
            val total = value.offsetMinutes
            // For -330 minutes this gives "UTC−5:30". Hours are not padded, minutes are padded to
            // two digits, and the sign uses the Unicode minus.
            append(" · UTC${if (total < 0) "−" else "+"}${kotlin.math.abs(total) / 60}:${(kotlin.math.abs(total) % 60).toString().padStart(2, '0')}")
        }
    }
}

fun displayValue(value: FieldValueData, definition: FieldDefinition? = null): String = when (value) {
    FieldValueData.Empty -> "Не заполнено"
    is FieldValueData.Text -> value.value
    is FieldValueData.NumberValue -> value.value
    is FieldValueData.DateValue -> displayDate(value.value)
    is FieldValueData.DateTimeValue -> displaySchedule(value.value)
    is FieldValueData.ChoiceValue ->
        definition?.options?.firstOrNull { it.id == value.optionId }?.label ?: "Сохранённый вариант"
    is FieldValueData.BooleanValue -> if (value.value) "Да" else "Нет"
}

internal fun limited(value: String, limit: Int, label: String) =
    value.also { checkValue(it.length <= limit, "$label: не более $limit символов") }

/**
 * Size and blank checks run before trimming. After trimming, values that differ only by
 * surrounding whitespace merge, and distinct keeps the first one in its original order.
 */
internal fun names(values: List<String>, limit: Int = 200): List<String> {
    checkValue(values.size <= limit, "Слишком много значений")
    checkValue(values.all { it.isNotBlank() && it.length <= 1000 },
        "Список содержит пустое или слишком длинное значение")
    return values.map(String::trim).distinct()
}

fun AppSnapshot.calendarEntries(
    onlyHearings: Boolean = false, query: String = "",
): List<CalendarItem> {
    val matchingCases = matchingCases(query).associateBy(CaseRecord::id)
    val hearingItems = hearings
        .filter { !it.deleted && it.caseId in matchingCases }.map {
            val caseItem = matchingCases.getValue(it.caseId)
            CalendarItem(it.id, it.caseId, caseItem.title, caseItem.number,
                it.schedule, true,
                if (it.status == HearingStatus.PLANNED)
                    scheduleClarification(it.schedule) else null,
                it.status.label, it.status == HearingStatus.CANCELLED)
        }
    val eventItems = if (onlyHearings) emptyList() else events
        .filter { !it.deleted && it.caseId in matchingCases }.map {
            val caseItem = matchingCases.getValue(it.caseId)
            CalendarItem(it.id, it.caseId, "${it.title} · ${caseItem.title}",
                caseItem.number, it.schedule, false,
                if (it.status == CaseEventStatus.PLANNED)
                    scheduleClarification(it.schedule, "события") else null,
                it.status.label, it.status == CaseEventStatus.CANCELLED)
        }
    // The sentinels sort undated items after all dated ones, and items without a time after timed
    // items on the same day. Title and then id make the order total.
    return (hearingItems + eventItems).sortedWith(
        compareBy<CalendarItem> { it.date ?: "9999-12-31" }
            .thenBy { it.time ?: "99:99" }.thenBy(CalendarItem::title)
            .thenBy(CalendarItem::id))
}

/**
 * Only planned hearings whose schedule resolves to an instant are considered. A hearing exactly at
 * now still counts, and the record is returned rather than its instant.
 */
fun AppSnapshot.nearestHearing(caseId: String, now: Instant = Instant.now()) =
    hearings.filter { !it.deleted && it.caseId == caseId && it.status == HearingStatus.PLANNED }
        .mapNotNull { record -> ScheduleRules.instant(record.schedule)?.let { record to it } }
        .filter { (_, instant) -> !instant.isBefore(now) }
        .minByOrNull { it.second }?.first

/**
 * Compares dates only, so a hearing later today counts even if its time has passed. Among hearings
 * on the same day, those without a time come last.
 */
fun AppSnapshot.nextDatedHearing(caseId: String, today: LocalDate = LocalDate.now()) =
    hearings.filter {
        // ISO dates compare correctly as plain strings
        !it.deleted && it.caseId == caseId && it.status == HearingStatus.PLANNED &&
            it.schedule.localDate?.let { date -> date >= today.toString() } == true
    }.minWithOrNull(compareBy<HearingRecord> { it.schedule.localDate }
        .thenBy { it.schedule.localTime ?: "99:99" })

/**
 * NFKC folds compatibility characters, and mapping ё to е lets both spellings match.
 */
private fun searchable(raw: String): String =
    Normalizer.normalize(raw, Normalizer.Form.NFKC)
        .lowercase(Locale.forLanguageTag("ru-RU")).replace('ё', 'е')

fun AppSnapshot.matchingCases(query: String, includeArchived: Boolean = true): List<CaseRecord> {
    // A query like "А40-123" yields the tokens "а40" and "123". An empty query yields no tokens,
    // so every case that is not deleted and not filtered out as archived matches.
    val tokens = Regex("[\\p{L}\\p{N}]+").findAll(searchable(query))
        .map(MatchResult::value).toList()
    fun CaseRecord.matches(): Boolean {
        if (deleted || (!includeArchived && workStatus == WorkStatus.COMPLETED)) return false
        if (tokens.isEmpty()) return true
        val ownedHearings = hearingsFor(id)
        // A field value belongs to the case when it targets the case itself or one of its
        // hearings.
        val ownedValues = fieldValues.filter { it.targetId == id || ownedHearings.any { hearing -> hearing.id == it.targetId } }
        val ownedDefinitionIds = ownedValues.map(FieldValueRecord::definitionId).toSet()
        val haystack = buildString {
            append(listOf(title, number, court, instance, notes, sourceUrl ?: "", workStatus.label,
                proceedingType.label).joinToString(" "))
            append(" ", (plaintiffs + defendants + numberAliases + partyRoles.values.flatten()).joinToString(" "))
            // Case numbers without separators, so "A40-123/24" also matches "A4012324"
            append(" ", (listOf(number) + numberAliases).joinToString(" ") { value -> Regex("[\\p{L}\\p{N}]").findAll(value).joinToString("") { it.value } })
            ownedHearings.forEach {
                append(" ${it.court} ${it.instance} ${displaySchedule(it.schedule)} ${it.schedule.localDate} ${it.place} ${it.notes} ${it.resultText} ${it.status.label}")
            }
            eventsFor(id).forEach { append(" ${it.title} ${it.notes} ${it.schedule.localDate} ${displaySchedule(it.schedule)}") }
            ownedValues.forEach { value ->
                val definition = definitions.firstOrNull { it.id == value.definitionId }
                append(" ${definition?.label ?: ""} ${displayValue(value.value, definition)}")
            }
            // Also includes history of the field definitions used by this case's values, so
            // renamed labels stay findable.
            history.filter { it.caseId == id || (it.entityKind == "field_definition" && it.entityId in ownedDefinitionIds) }.forEach {
                append(" ${it.summary}")
                it.changes.forEach { change -> append(" ${change.label} ${change.before ?: ""} ${change.after ?: ""}") }
            }
        }
        val normalized = searchable(haystack)
        // Each token only has to appear somewhere as a substring, in any order, so partial words
        // also match.
        return tokens.all { it in normalized }
    }
    // Sorting by lowercase title and then by id keeps cases with equal titles in a fixed order.
    return cases.filter(CaseRecord::matches).sortedWith(compareBy(
        { it.title.lowercase(Locale.forLanguageTag("ru-RU")) }, CaseRecord::id))
}
