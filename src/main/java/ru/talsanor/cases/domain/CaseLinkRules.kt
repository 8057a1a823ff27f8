/*
 * Validates a case link, rejects a self-link and puts its two ids in a fixed order.
 */
package ru.talsanor.cases.domain

object CaseLinkRules {
    fun normalize(value: CaseLinkRecord): CaseLinkRecord {
        requireUuid(value.id)
        requireUuid(value.caseAId)
        requireUuid(value.caseBId)
        if (value.caseAId == value.caseBId) throw ValidationException("Дело нельзя связать с самим собой")
        // Sorting makes links A–B and B–A equal, so ids "b…","a…" become caseAId "a…" and caseBId
        // "b…".
        return value.copy(
            caseAId = listOf(value.caseAId, value.caseBId).sorted()[0],
            caseBId = listOf(value.caseAId, value.caseBId).sorted()[1],
        )
    }
}
