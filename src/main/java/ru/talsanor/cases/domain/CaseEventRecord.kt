/*
 * Immutable event on a case: only caseId is required, and the other fields default to a fresh id,
 * revision 0 and planned status.
 */
package ru.talsanor.cases.domain

data class CaseEventRecord(
    val id: String = newId(),
    val ownerId: String = "",
    val revision: Long = 0,
    val deleted: Boolean = false,
    val caseId: String,
    val title: String = "",
    val schedule: Schedule = Schedule(),
    val status: CaseEventStatus = CaseEventStatus.PLANNED,
    val notes: String = "",
)
