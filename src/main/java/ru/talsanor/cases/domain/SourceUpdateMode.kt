/*
 * Lists the court update modes and maps each stored key to its mode.
 */
package ru.talsanor.cases.domain

enum class SourceUpdateMode(val key: String, val label: String) {
    AUTO("auto", "Автоматическое заполнение"),
    MANUAL("manual", "Подтверждать изменения вручную");
    companion object {
        /**
         * An unknown key raises ValidationException instead of returning null.
         */
        fun fromKey(value: String): SourceUpdateMode = entries.singleOrNull { it.key == value }
            ?: throw ValidationException("Неизвестный режим обновления суда")
    }
}
