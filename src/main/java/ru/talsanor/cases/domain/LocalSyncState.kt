/*
 * Five sync states for locally saved data, each carrying a Russian user-facing label.
 */
package ru.talsanor.cases.domain

enum class LocalSyncState(val label: String) {
    LOCAL_ONLY("Сохранено на телефоне"),
    PENDING("Ожидает синхронизации"),
    SYNCED("Синхронизировано"),
    CONFLICT("Нужно решить конфликт"),
    ERROR("Ошибка синхронизации")
}
