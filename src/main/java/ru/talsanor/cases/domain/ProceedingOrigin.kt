/*
 * Where a proceeding type came from, each with a stored key and a Russian label.
 */
package ru.talsanor.cases.domain

enum class ProceedingOrigin(val key: String, val label: String) {
    LEGACY("legacy", "Ранее сохранённый вид"),
    UNASSIGNED("unassigned", "Вид ещё не определён"),
    NUMBER_RULE("number_rule", "Определён по номеру дела"),
    MANUAL("manual", "Выбран вручную");

    companion object {
        /**
         * Matches the key exactly; an unknown key throws ValidationException instead of returning
         * null.
         */
        fun fromKey(key: String): ProceedingOrigin = entries.singleOrNull { it.key == key }
            ?: throw ValidationException("Неизвестное происхождение вида судопроизводства")
    }
}
