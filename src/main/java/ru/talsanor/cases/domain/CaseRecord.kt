/*
 * Holds one case as an immutable value in which every field has a default, so a record can be
 * built empty and changed with copy; caseProceeding reads its revision, number, type and
 * assignment to decide the proceeding type.
 */
package ru.talsanor.cases.domain

/**
 * A new record with revision 0 and an UNSPECIFIED type is the case that caseProceeding fills in
 * from the number when no earlier copy exists.
 */
data class CaseRecord(
    val id: String = newId(),
    val ownerId: String = "",
    val revision: Long = 0,
    val deleted: Boolean = false,
    val title: String = "",
    val number: String = "",
    val court: String = "",
    val instance: String = "",
    val notes: String = "",
    val sourceUrl: String? = null,
    val monitoringEnabled: Boolean = true,
    val plaintiffs: List<String> = emptyList(),
    val defendants: List<String> = emptyList(),
    val numberAliases: List<String> = emptyList(),
    val workStatus: WorkStatus = WorkStatus.IN_PROGRESS,
    val proceedingType: ProceedingType = ProceedingType.UNSPECIFIED,
    val partyRoles: Map<String, List<String>> = emptyMap(),
    val proceedingAssignment: ProceedingAssignment = ProceedingAssignment(),
)
