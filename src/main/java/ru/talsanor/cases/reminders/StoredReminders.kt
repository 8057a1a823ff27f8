package ru.talsanor.cases.reminders

import kotlinx.serialization.Serializable

/**
 * Сохраняемое состояние напоминаний.
 */
@Serializable
data class StoredReminders(
    val version: Int = 1,
    val workspaceKey: String? = null,
    val ownerId: String = "",
    val scope: String? = null,
    val restoreAllowed: Boolean = true,
    val deviceSettings: Map<String, ReminderDeviceSettings> = emptyMap(),
    val entries: List<ReminderEntry> = emptyList(),
    val signatures: Map<String, String> = emptyMap(),
    val baselineReady: Boolean = false,
    val pending: List<PendingSourceNotice> = emptyList(),
    val delivered: Map<String, Long> = emptyMap(),
    val targets: Map<String, StoredTarget> = emptyMap()
)
