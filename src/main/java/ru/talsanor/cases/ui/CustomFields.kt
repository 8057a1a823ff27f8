/*
 * Custom field values move between typed FieldValueData and the plain strings that the editor
 * widgets edit. rawFieldValue turns a stored value into its string, CustomFieldsEditor shows one
 * widget per definition and reports string edits through onChange, and typedCustomValues turns the
 * edited strings back into typed values. A date-time value is held as "date|time|zone" text.
 * typedCustomValues keeps a stored value whenever its string still equals rawFieldValue of it, so
 * both must encode values the same way.
 */
package ru.talsanor.cases.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import ru.talsanor.cases.domain.FieldDefinition
import ru.talsanor.cases.domain.FieldType
import ru.talsanor.cases.domain.FieldValueData
import ru.talsanor.cases.domain.Schedule
import ru.talsanor.cases.domain.ScheduleRules
import ru.talsanor.cases.domain.TimeResolution
import ru.talsanor.cases.domain.displayValue
import kotlin.math.abs

/**
 * Null date or time parts become empty strings, so a date-time string always has three parts.
 * Booleans become "true" or "false", which match the BOOLEAN choice options below.
 */
internal fun rawFieldValue(value: FieldValueData): String = when (value) {
    FieldValueData.Empty -> ""
    is FieldValueData.Text -> value.value
    is FieldValueData.NumberValue -> value.value
    is FieldValueData.DateValue -> value.value
    is FieldValueData.DateTimeValue -> listOf(value.value.localDate.orEmpty(), value.value.localTime.orEmpty(), scheduleZone(value.value)).joinToString("|")
    is FieldValueData.ChoiceValue -> value.optionId
    is FieldValueData.BooleanValue -> value.value.toString()
}

/**
 * A zoneId is used as given. Otherwise an offset is formatted as hours and minutes, so -330 gives
 * sign "-", abs 330 and "UTC-05:30". With neither, the result is an empty string.
 */
internal fun scheduleZone(schedule: Schedule): String =
    schedule.zoneId ?: schedule.offsetMinutes?.let { minutes ->
        val sign = if (minutes < 0) "-" else "+"
        val abs = abs(minutes)
        "UTC$sign%02d:%02d".format(abs / 60, abs % 60)
    }.orEmpty()

internal fun buildEditedSchedule(
    existing: Schedule,
    date: String?,
    time: String?,
    zone: String?
): Schedule {
    // Blank date or time becomes null, so a cleared part compares equal to a missing one in the
    // existing schedule.
    val nextDate = date?.trim()?.takeIf { it.isNotEmpty() }
    val nextTime = time?.trim()?.takeIf { it.isNotEmpty() }
    val nextZone = zone?.trim().orEmpty()
    // If nothing differs, the same instance is returned and normalization is not run again.
    if (nextDate == existing.localDate && nextTime == existing.localTime && nextZone == scheduleZone(existing)) return existing
    // If the zone text is unchanged, the existing zone data is reused: the offset is kept only
    // when there is no zoneId, and the resolution is reset to UNRESOLVED before
    // ScheduleRules.normalize.
    return if (nextZone == scheduleZone(existing)) {
        ScheduleRules.normalize(
            existing.copy(
                localDate = nextDate,
                localTime = nextTime,
                offsetMinutes = if (existing.zoneId == null) existing.offsetMinutes else null,
                resolution = TimeResolution.UNRESOLVED
            )
        )
    } else {
        // A changed zone builds a fresh schedule through ScheduleRules.manual, and a blank zone is
        // passed as null.
        ScheduleRules.manual(nextDate, nextTime, nextZone.takeIf { it.isNotBlank() })
    }
}

internal fun typedCustomValues(
    definitions: List<FieldDefinition>,
    raw: Map<String, String>,
    initial: Map<String, FieldValueData>
): Map<String, FieldValueData> = definitions.associate { definition ->
    val text = raw[definition.id].orEmpty()
    val previous = initial[definition.id] ?: FieldValueData.Empty
    // An untouched field keeps its exact previous value, so it is not parsed or normalized again.
    val unchanged = text == rawFieldValue(previous)
    definition.id to when {
        unchanged -> previous
        text.isBlank() -> FieldValueData.Empty
        else -> when (definition.type) {
            FieldType.TEXT, FieldType.LONG_TEXT -> FieldValueData.Text(text)
            // The number is not checked here; only spaces are trimmed and a decimal comma becomes
            // a dot, so " 3,5 " is stored as "3.5".
            FieldType.NUMBER -> FieldValueData.NumberValue(text.trim().replace(',', '.'))
            FieldType.DATE -> FieldValueData.DateValue(text)
            // Missing parts read as empty. If the date and time are both blank, the result is
            // Empty even when a zone was given. Otherwise the previous schedule, if any, is the
            // base for the edit.
            FieldType.DATETIME -> {
                val parts = text.split('|')
                val date = parts.getOrNull(0).orEmpty()
                val time = parts.getOrNull(1).orEmpty()
                val zone = parts.getOrNull(2).orEmpty()
                if (date.isBlank() && time.isBlank()) FieldValueData.Empty else {
                    val existing = (previous as? FieldValueData.DateTimeValue)?.value ?: Schedule()
                    FieldValueData.DateTimeValue(buildEditedSchedule(existing, date, time, zone))
                }
            }
            FieldType.CHOICE -> FieldValueData.ChoiceValue(text)
            // Blank text was already handled above, so any text other than "true" or "false" also
            // becomes Empty.
            FieldType.BOOLEAN -> when (text) {
                "true" -> FieldValueData.BooleanValue(true)
                "false" -> FieldValueData.BooleanValue(false)
                else -> FieldValueData.Empty
            }
        }
    }
}

/** Редактор пользовательских полей. */
@Composable
fun CustomFieldsEditor(
    definitions: List<FieldDefinition>,
    raw: Map<String, String>,
    initial: Map<String, FieldValueData>,
    profileZone: String?,
    onChange: (String, String) -> Unit
) {
    // Definitions are shown sorted by order. The key on the id keeps each field's composition
    // state tied to that field when the order changes.
    definitions.sortedBy { it.order }.forEach { definition ->
        key(definition.id) {
        val text = raw[definition.id].orEmpty()
        // A hidden field cannot be edited and its raw text is ignored. It is shown read-only only
        // when it has a non-empty initial value.
        if (definition.hidden) {
            val value = initial[definition.id]
            if (value != null && value != FieldValueData.Empty) {
                Text(definition.label + " · скрытое поле", style = MaterialTheme.typography.labelLarge)
                Text(displayValue(value, definition), style = MaterialTheme.typography.bodyMedium)
            }
            return@forEach
        }

        when (definition.type) {
            FieldType.TEXT, FieldType.LONG_TEXT, FieldType.NUMBER -> OutlinedTextField(
                value = text,
                onValueChange = { onChange(definition.id, it) },
                modifier = Modifier.fillMaxWidth(),
                label = { Text(definition.label) },
                keyboardOptions = KeyboardOptions(keyboardType = if (definition.type == FieldType.NUMBER) KeyboardType.Decimal else KeyboardType.Text),
                minLines = if (definition.type == FieldType.LONG_TEXT) 3 else 1
            )
            FieldType.DATE -> {
                SectionTitle(definition.label)
                // The time is passed as empty and time edits are dropped, so only the date reaches
                // onChange.
                DateTimeFields(text, "", { onChange(definition.id, it) }, {}, false)
                Text("Для этого поля сохраняется только дата.", style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            FieldType.DATETIME -> {
                // Значение хранится как «дата|время|зона»; при изменении одной части остальные берутся из текущего значения.
                SectionTitle(definition.label)
                val parts = text.split('|')
                val date = parts.getOrNull(0).orEmpty()
                val time = parts.getOrNull(1).orEmpty()
                // A string with no third part, such as an empty one, shows the profile zone. That
                // zone enters the raw value only on the next update call.
                val zone = parts.getOrNull(2) ?: profileZone.orEmpty()
                // Each default is the current part, so editing one part keeps the other two.
                fun update(d: String = date, t: String = time, z: String = zone) {
                    onChange(definition.id, listOf(d, t, z).joinToString("|"))
                }
                DateTimeFields(date, time, { update(d = it) }, { update(t = it) })
                TimezoneField(zone) { update(z = it) }
            }
            FieldType.CHOICE -> ChoiceField(
                label = definition.label,
                value = text,
                options = listOf("" to "Не выбрано") + definition.options.map { option -> option.id to option.label },
                onValueChange = { onChange(definition.id, it) }
            )
            FieldType.BOOLEAN -> ChoiceField(
                label = definition.label,
                value = text,
                options = listOf("" to "Не указано", "true" to "Да", "false" to "Нет"),
                onValueChange = { onChange(definition.id, it) }
            )
        }
        }
    }
}
