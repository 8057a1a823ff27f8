package ru.talsanor.cases.domain

import java.util.Locale

/** The rule version that CaseRelations records with a number-derived proceeding type. */
internal const val NUMBER_RULES = "jur-026-number-rules-2026-10-29.1"

// Case number prefixes before the dash: "А40-123/2024" (arbitration), "2-123/2024" (civil),
// "2а-123/2024" (administrative), "1-123/2024" (criminal), "5-123/2024" (administrative offence),
// with the appeal and cassation prefixes of each.
private val numberRules = listOf(
    Regex("а\\d{1,3}") to ProceedingType.ECONOMIC,
    Regex("0?2а|3а|33а|88а") to ProceedingType.ADMINISTRATIVE,
    Regex("0?2|3|33|88|8г") to ProceedingType.CIVIL,
    Regex("0?1|22|22к|77|7у") to ProceedingType.CRIMINAL,
    Regex("0?5|7|12|16") to ProceedingType.ADMINISTRATIVE_OFFENCE,
)

private val caseNumber = Regex("([^-]+)-\\d+/(\\d{2}|\\d{4})")

/** The proceeding type that the current number rules give for a case number, or null. */
fun initialProceedingType(number: String): ProceedingType? = initialProceedingType(number, NUMBER_RULES)

/** The type under the named rule version; a version these rules don't know gives null. */
fun initialProceedingType(number: String, ruleVersion: String): ProceedingType? {
    if (ruleVersion != NUMBER_RULES) return null
    // Latin "A" and "a" are read as the Cyrillic letter, and spaces are ignored.
    val compact = number.replace(Regex("\\s+"), "").lowercase(Locale.forLanguageTag("ru-RU")).replace('a', 'а')
    val prefix = caseNumber.matchEntire(compact)?.groupValues?.get(1) ?: return null
    return numberRules.firstOrNull { (rule, _) -> rule.matches(prefix) }?.second
}

/** A hint under the number field: what the number tells of the proceeding type, or null for no number. */
fun proceedingNumberHint(number: String): String? {
    if (number.isBlank()) return null
    return initialProceedingType(number)?.let { "По номеру дела: ${it.label}" }
        ?: "По номеру вид судопроизводства не определяется. Выберите его вручную."
}
