/*
 * Maps each reminder scope to its string key and back, and rejects unknown keys with
 * ValidationException.
 */
package ru.talsanor.cases.domain

enum class ReminderScope(val key: String) {
    OWNER("owner"),
    CASE("case"),
    HEARING("hearing");

    companion object {
        fun fromKey(key: String): ReminderScope =
            entries.singleOrNull { it.key == key } ?: throw ValidationException("Неизвестная область напоминания")
    }
}
