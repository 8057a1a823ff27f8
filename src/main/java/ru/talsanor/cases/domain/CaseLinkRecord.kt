/*
 * Immutable link joining two cases by their ids.
 */
package ru.talsanor.cases.domain

data class CaseLinkRecord(
    val id: String = newId(),
    val ownerId: String = "",
    val revision: Long = 0,
    val deleted: Boolean = false,
    val caseAId: String,
    val caseBId: String,
) {
    /**
     * Given either end of the link, returns the other end, or null if caseId matches neither end.
     */
    fun otherCaseId(caseId: String): String? = when {
        caseId == caseAId -> caseBId
        caseId == caseBId -> caseAId
        else -> null
    }
}
