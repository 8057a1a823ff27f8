package ru.talsanor.cases.reminders

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so missing keys decode as enabled, exact, change-notifying settings.
 */
@Serializable
data class ReminderDeviceSettings(
    val enabled: Boolean = true,
    val notifySourceChanges: Boolean = true,
    val preferExact: Boolean = true,
    val dateOnlyTime: String? = null,
    /** Zone id для напоминаний только с датой. */
    val dateOnlyZoneId: String? = null,
)
