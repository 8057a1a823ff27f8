package ru.talsanor.cases.domain

/**
 * Расчёт остатка по ИП сводится к сумме взысканий против суммы долга.
 */
data class EnforcementBalance(
    val collected: String,
    val remaining: String?,
    val overpaid: String?,
    val state: EnforcementBalanceState,
)
