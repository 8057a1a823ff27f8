/*
 * Sets a case's proceeding type and records where it came from: a manual mark, the number rule, or
 * unassigned. validInitialProceedingAssignment checks that a rule-based assignment still matches
 * what the rule gives for its stored number and rule version, and caseProceeding chooses between
 * marking a record manual, inferring from its number, or keeping the earlier assignment.
 */
package ru.talsanor.cases.domain

fun validInitialProceedingAssignment(value: CaseRecord): Boolean =
    value.proceedingAssignment.let {
        it.origin == ProceedingOrigin.NUMBER_RULE &&
            it.number != null &&
            it.ruleVersion != null &&
            initialProceedingType(it.number, it.ruleVersion) == value.proceedingType
    }

private fun manual(value: CaseRecord) = value.copy(
    proceedingAssignment = ProceedingAssignment(ProceedingOrigin.MANUAL),
)

private fun inferred(value: CaseRecord): CaseRecord {
    // If the rule gives null, the type becomes UNSPECIFIED and the origin UNASSIGNED; otherwise
    // the current number and NUMBER_RULES are stored with the type.
    val type = initialProceedingType(value.number)
    return value.copy(
        proceedingType = type ?: ProceedingType.UNSPECIFIED,
        proceedingAssignment = if (type == null) {
            ProceedingAssignment(ProceedingOrigin.UNASSIGNED)
        } else {
            ProceedingAssignment(
                ProceedingOrigin.NUMBER_RULE,
                value.number,
                NUMBER_RULES,
            )
        },
    )
}

// Decides the proceeding type and its origin for a saved case: an explicit choice wins,
// otherwise the previous assignment is kept unless the type was edited or the number changed.
fun caseProceeding(
    value: CaseRecord,
    previous: CaseRecord?,
    choice: ProceedingChoice?,
): CaseRecord {
    if (choice == ProceedingChoice.MANUAL) return manual(value)
    if (previous == null) {
        if (choice == ProceedingChoice.AUTO) return inferred(value)
        if (value.proceedingAssignment.origin in setOf(
            ProceedingOrigin.NUMBER_RULE,
            ProceedingOrigin.UNASSIGNED,
        )
        ) {
            return value
        }
        // For example, revision 0 with an UNSPECIFIED type is inferred, while revision 3 or any
        // set type is marked manual.
        return if (value.revision == 0L && value.proceedingType == ProceedingType.UNSPECIFIED) {
            inferred(value)
        } else {
            manual(value)
        }
    }
    val prior = previous.proceedingAssignment
    if (choice == null && value.proceedingType != previous.proceedingType) return manual(value)
    // Only unassigned cases are inferred again when the number changes; a rule-based or manual
    // assignment keeps its earlier type.
    if (prior.origin == ProceedingOrigin.UNASSIGNED && value.number != previous.number) {
        return inferred(value)
    }
    return value.copy(
        proceedingType = previous.proceedingType,
        proceedingAssignment = prior,
    )
}
