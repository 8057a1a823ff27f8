/*
 * Each status pairs a lowercase snake_case key, matching its constant name, with a Russian display
 * label.
 */
package ru.talsanor.cases.domain

enum class WorkStatus(val key: String, val label: String) {
    IN_PROGRESS("in_progress", "В процессе рассмотрения"),
    COMPLETED("completed", "Завершено"),
    NEW_CONSIDERATION("new_consideration", "Новое рассмотрение дела"),
    REMANDED("remanded", "Передано на новое рассмотрение"),
}
