/*
 * Signals an edit based on a record that has since changed.
 */
package ru.talsanor.cases.domain

class StaleRevisionException(
    message: String = "Запись уже изменена. Откройте её заново; черновик можно сохранить отдельно.",
) : IllegalStateException(message)
