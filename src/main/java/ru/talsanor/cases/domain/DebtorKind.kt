/*
 * Enumerates debtor kinds, each pairing a stable key with a Russian display label.
 */
package ru.talsanor.cases.domain

/**
 * Вид должника по исполнительному производству.
 */
enum class DebtorKind(val key: String, val label: String) {
    PERSON("person", "Физическое лицо"),
    SOLE_TRADER("sole_trader", "Индивидуальный предприниматель"),
    ORGANIZATION("organization", "Организация"),
    GOVERNMENT("government", "Государственный орган");

    companion object {
        /**
         * Matches the key exactly and case-sensitively; an unknown key raises ValidationException.
         */
        fun fromKey(key: String): DebtorKind =
            entries.singleOrNull { it.key == key }
                ?: throw ValidationException("Неизвестный вид должника")
    }
}
