/*
 * Outcomes of comparing collected payments against a debt, each with a display label.
 */
package ru.talsanor.cases.domain

enum class EnforcementBalanceState(val label: String) {
    UNKNOWN("Сумма долга не указана"),
    NOT_APPLICABLE("Не применяется"),
    OUTSTANDING("Есть остаток"),
    SETTLED("Исполнено"),
    OVERPAID("Переплата"),
}
