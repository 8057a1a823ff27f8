/*
 * Fixed event states, each paired with a Russian label for display.
 */
package ru.talsanor.cases.domain

enum class CaseEventStatus(val label: String) {
    PLANNED("Запланировано"),
    DONE("Выполнено"),
    CANCELLED("Отменено"),
}
