/*
 * Maps stored string keys to rules for handling dates without a time.
 */
package ru.talsanor.cases.domain

/// Правило обработки даты без времени.
enum class DateOnlyPolicy(val key: String) {
    DISABLED("disabled"),

    DAY_BEFORE("day_before");

    companion object {
        /**
         * Resolves a stored key; an unknown key throws ValidationException instead of falling back
         * to a default.
         */
        fun fromKey(key: String): DateOnlyPolicy =
            entries.singleOrNull { it.key == key }
                ?: throw ValidationException("Неизвестное правило даты без времени")
    }
}
