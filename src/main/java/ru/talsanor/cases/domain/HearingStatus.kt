/*
 * Hearing statuses, each with a Russian display label.
 */
package ru.talsanor.cases.domain

/** Статус судебного заседания. */
enum class HearingStatus(val label: String) {
    UNKNOWN("Не уточнено"),
    PLANNED("Назначено"),
    HELD("Состоялось"),
    CANCELLED("Отменено")
}
