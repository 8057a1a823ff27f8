/*
 * Lists the kinds of enforcement requirement, each pairing a stored key with a Russian display
 * label.
 */
package ru.talsanor.cases.domain

enum class EnforcementRequirement(val key: String, val label: String) {
    PROPERTY("property", "Имущественное"),
    NON_PROPERTY("non_property", "Неимущественное"),
    MIXED("mixed", "Смешанное");

    companion object {
        /**
         * Matches the key exactly; an unknown key raises ValidationException rather than returning
         * null.
         */
        fun fromKey(key: String): EnforcementRequirement = entries.singleOrNull { it.key == key }
            ?: throw ValidationException("Неизвестный вид требования")
    }
}
