/*
 * Kinds of proceeding, each with a stable lowercase key and a Russian label naming its governing
 * code; activePartyRoles maps each kind to its party roles.
 */
package ru.talsanor.cases.domain

enum class ProceedingType(val key: String, val label: String) {
    UNSPECIFIED("unspecified", "Вид судопроизводства не указан"),
    ADMINISTRATIVE_OFFENCE("administrative_offence", "Административное правонарушение (КоАП РФ)"),
    ADMINISTRATIVE("administrative", "Административное судопроизводство (КАС РФ)"),
    CIVIL("civil", "Гражданское судопроизводство (ГПК РФ)"),
    CRIMINAL("criminal", "Уголовное судопроизводство (УК РФ)"),
    ECONOMIC("economic", "Экономический спор (АПК РФ)")
}
