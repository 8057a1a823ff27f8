/*
 * The panel is a stateless view over device settings, permission status and the shared rule. Each
 * edit is passed out as a whole new copy through onDeviceSettingsChange or onRuleChange, so
 * switches and chips move only once the caller feeds the updated value back in. Warnings, the
 * scheduled count and the list of hearings that could not be planned all read from ReminderStatus.
 * Apart from scroll position, only the two text fields keep state of their own. SettingSwitch
 * draws the label-and-switch row used by every toggle.
 */
package ru.talsanor.cases.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import ru.talsanor.cases.domain.DateOnlyPolicy
import ru.talsanor.cases.domain.ReminderRuleRecord
import ru.talsanor.cases.reminders.ReminderDeviceSettings
import ru.talsanor.cases.reminders.ReminderStatus
import java.time.LocalTime
import java.time.ZoneId

// Offsets offered for the shared rule, in seconds before the hearing, with their chip labels.
private val reminderOffsets = listOf(
    604_800 to "За неделю",
    259_200 to "За 3 дня",
    86_400 to "За сутки",
    10_800 to "За 3 часа",
    3_600 to "За час",
    1_800 to "За 30 минут",
    900 to "За 15 минут",
)

// Reminder settings: what the system allows, this phone's settings, the shared rule of the
// account (synced like any record), and the hearings reminders could not be planned for.
@Composable
internal fun ReminderSettingsPanel(
    deviceSettings: ReminderDeviceSettings,
    permissionStatus: ReminderStatus,
    rule: ReminderRuleRecord,
    onDeviceSettingsChange: (ReminderDeviceSettings) -> Unit,
    onRuleChange: (ReminderRuleRecord) -> Unit,
    onRequestPermission: () -> Unit,
    onOpenExactAlarmSettings: () -> Unit,
    onOpenNotificationSettings: () -> Unit,
    onOpenLinkedCase: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    // The padding is applied inside verticalScroll, so it scrolls together with the content.
    Column(
        modifier
            .fillMaxWidth()
            .verticalScroll(rememberScrollState())
            .padding(20.dp)
            .testTag("reminder_settings"),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text("Напоминания и уведомления", style = MaterialTheme.typography.headlineSmall)
        // The status error is shown on its own and can appear together with any of the permission
        // warnings below.
        permissionStatus.error?.let { Information(it, true) }
        // Because of the else-if, channel warnings appear only once app notifications are allowed,
        // so at most one of the two warnings shows.
        if (!permissionStatus.notificationsAllowed) {
            Information("Уведомления для приложения выключены, напоминания не придут.", true)
            Button(onClick = onRequestPermission, modifier = Modifier.fillMaxWidth().testTag("reminder_permission")) { Text("Разрешить уведомления") }
        } else if (!permissionStatus.reminderChannelAllowed || !permissionStatus.changesChannelAllowed) {
            // The same message covers either channel being off, the reminder one or the changes
            // one, and the button opens system settings instead of asking again.
            Information("Часть уведомлений выключена в настройках телефона.", true)
            OutlinedButton(onClick = onOpenNotificationSettings, modifier = Modifier.fillMaxWidth()) { Text("Настройки уведомлений") }
        }
        // Exact alarms matter only when the phone is asked to prefer them.
        if (deviceSettings.preferExact && !permissionStatus.exactAllowed) {
            // This block is a separate if, so it can show alongside the notification warnings
            // above.
            Information("Точные напоминания не разрешены: телефон может показать их с опозданием.")
            OutlinedButton(onClick = onOpenExactAlarmSettings, modifier = Modifier.fillMaxWidth()) { Text("Разрешить точные напоминания") }
        }
        // Both counts come straight from the status, for example "3 из 5". Nothing is counted
        // here.
        Text(
            "Запланировано напоминаний: ${permissionStatus.scheduledCount} из ${permissionStatus.totalCount}",
            style = MaterialTheme.typography.bodyMedium,
            modifier = Modifier.testTag("reminder_scheduled"),
        )

        SectionTitle("На этом телефоне")
        // Each switch sends a copy with one field changed. All other fields keep the values of the
        // current composition.
        SettingSwitch("Напоминать на этом телефоне", deviceSettings.enabled, "reminder_device_enabled") {
            onDeviceSettingsChange(deviceSettings.copy(enabled = it))
        }
        SettingSwitch("Сообщать об изменениях с сайта суда", deviceSettings.notifySourceChanges, "reminder_source_changes") {
            onDeviceSettingsChange(deviceSettings.copy(notifySourceChanges = it))
        }
        SettingSwitch("Точное время напоминаний", deviceSettings.preferExact, "reminder_exact") {
            onDeviceSettingsChange(deviceSettings.copy(preferExact = it))
        }
        // Typed text is kept locally; only a blank or a valid value reaches the settings.
        var dateOnlyTime by rememberSaveable(deviceSettings.dateOnlyTime) { mutableStateOf(deviceSettings.dateOnlyTime.orEmpty()) }
        // Both texts are keyed on the stored value, so they reset whenever it changes. For
        // example, typing "09:00:00" stores "09:00", and the field then shows "09:00".
        var dateOnlyZone by rememberSaveable(deviceSettings.dateOnlyZoneId) { mutableStateOf(deviceSettings.dateOnlyZoneId.orEmpty()) }
        OutlinedTextField(
            dateOnlyTime,
            { value ->
                dateOnlyTime = value
                // Surrounding spaces are dropped before checking, so "  " counts as blank.
                val time = value.trim()
                // Blank stores null. A text that fails LocalTime.parse, such as "9:30" or "25:00",
                // is ignored by runCatching and stays only in the field.
                if (time.isEmpty()) onDeviceSettingsChange(deviceSettings.copy(dateOnlyTime = null))
                else runCatching { LocalTime.parse(time) }.getOrNull()?.let { onDeviceSettingsChange(deviceSettings.copy(dateOnlyTime = it.toString())) }
            },
            Modifier.fillMaxWidth().testTag("reminder_date_only_time"),
            label = { Text("Час напоминания для дат без времени") },
            placeholder = { Text("ЧЧ:ММ") },
            singleLine = true,
        )
        // Same pattern as the time field. A valid zone is stored by its ZoneId id, so "
        // Europe/Moscow " becomes "Europe/Moscow".
        TimezoneField(dateOnlyZone, "reminder_date_only_zone") { value ->
            dateOnlyZone = value
            val zone = value.trim()
            // Blank clears the zone. A text that ZoneId.of rejects changes nothing outside the
            // field.
            if (zone.isEmpty()) onDeviceSettingsChange(deviceSettings.copy(dateOnlyZoneId = null))
            else runCatching { ZoneId.of(zone) }.getOrNull()?.let { onDeviceSettingsChange(deviceSettings.copy(dateOnlyZoneId = it.id)) }
        }

        // Rule edits go out as whole ReminderRuleRecord copies through onRuleChange.
        SectionTitle("Общее правило для заседаний")
        SettingSwitch("Напоминать о заседаниях", rule.enabled, "reminder_rule_enabled") {
            onRuleChange(rule.copy(enabled = it))
        }
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Every chip toggles one offset in or out of offsetsSeconds.
            reminderOffsets.forEach { (seconds, label) ->
                val chosen = seconds in rule.offsetsSeconds
                // With 86400 and 3600 chosen, tapping "За час" leaves only 86400. While the rule
                // is off the chips are disabled, but the chosen offsets stay in the record.
                FilterChip(
                    selected = chosen,
                    onClick = { onRuleChange(rule.copy(offsetsSeconds = if (chosen) rule.offsetsSeconds - seconds else rule.offsetsSeconds + seconds)) },
                    label = { Text(label) },
                    enabled = rule.enabled,
                    modifier = Modifier.testTag("reminder_offset_$seconds"),
                )
            }
        }
        // Only DAY_BEFORE shows as on. Turning the switch off always writes DISABLED.
        SettingSwitch("Для дат без времени — накануне", rule.dateOnlyPolicy == DateOnlyPolicy.DAY_BEFORE, "reminder_date_only_policy") {
            onRuleChange(rule.copy(dateOnlyPolicy = if (it) DateOnlyPolicy.DAY_BEFORE else DateOnlyPolicy.DISABLED))
        }

        // The section and its count appear only when some hearings could not be planned.
        if (permissionStatus.issues.isNotEmpty()) {
            SectionTitle("Не удалось запланировать · ${permissionStatus.issues.size}")
            permissionStatus.issues.forEach { issue ->
                Card(Modifier.fillMaxWidth()) {
                    Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                        // A blank title or number is left out, but the message is always shown.
                        if (issue.title.isNotBlank()) Text(issue.title, style = MaterialTheme.typography.titleSmall)
                        if (issue.number.isNotBlank()) Text(issue.number, style = MaterialTheme.typography.bodySmall)
                        Text(issue.message, style = MaterialTheme.typography.bodyMedium)
                        // The button passes the issue's caseId to the caller.
                        TextButton(onClick = { onOpenLinkedCase(issue.caseId) }) { Text("Открыть дело") }
                    }
                }
            }
        }
    }
}

/**
 * The label takes the remaining width through weight, so the switch sits at the end of the row.
 * The test tag is placed on the switch itself.
 */
@Composable
private fun SettingSwitch(label: String, checked: Boolean, tag: String, onChange: (Boolean) -> Unit) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(label, Modifier.weight(1f), style = MaterialTheme.typography.bodyLarge)
        Switch(checked = checked, onCheckedChange = onChange, modifier = Modifier.testTag(tag))
    }
}
