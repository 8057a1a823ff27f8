/*
 * Checks how a proceeding type is derived from a case number under a named rules version, and the
 * hint shown under the number field. It also checks how caseProceeding picks between keeping an
 * assignment, deriving one from the number and taking a manual type when a case is created or
 * saved again.
 */
package ru.talsanor.cases.domain

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class ProceedingRulesTest {
    /**
     * Rules version that caseProceeding records in a NUMBER_RULE assignment; the assertions
     * compare against it.
     */
    private val rules = "jur-026-number-rules-2026-10-29.1"

    @Test
    fun typeFromCaseNumber() {
        assertEquals(ProceedingType.ECONOMIC, initialProceedingType("A40-123/24"))
        // Passing the rules version explicitly gives a type just as the default does.
        assertEquals(ProceedingType.CIVIL, initialProceedingType("2-123/2024", rules))
        assertNull(initialProceedingType("Дело без номера"))
        // An unknown rules version yields no type, even for a number of a recognised form.
        assertNull(initialProceedingType("А40-123/2024", "jur-025-number-rules"))
    }

    @Test
    fun hintUnderTheNumberField() {
        assertNull(proceedingNumberHint(" "))
        // Blank input gives no hint, a recognised number names its type, and an unrecognised one
        // asks for a manual choice.
        assertEquals("По номеру дела: Экономический спор (АПК РФ)", proceedingNumberHint("А40-123/2024"))
        assertEquals("По номеру вид судопроизводства не определяется. Выберите его вручную.", proceedingNumberHint("123"))
    }

    @Test
    fun newCaseTakesItsTypeFromTheNumber() {
        // A new case with a recognised number gets the type and an assignment recording the number
        // and the rules version.
        val saved = caseProceeding(CaseRecord(title = "Иск", number = "А40-123/2024"), null, null)
        assertEquals(ProceedingType.ECONOMIC, saved.proceedingType)
        assertEquals(ProceedingAssignment(ProceedingOrigin.NUMBER_RULE, "А40-123/2024", rules), saved.proceedingAssignment)
        assertTrue(validInitialProceedingAssignment(saved))
        // AUTO with an unrecognised number leaves the type unspecified and the assignment
        // unassigned.
        val unknown = caseProceeding(CaseRecord(number = "123"), null, ProceedingChoice.AUTO)
        assertEquals(ProceedingType.UNSPECIFIED to ProceedingOrigin.UNASSIGNED, unknown.proceedingType to unknown.proceedingAssignment.origin)
    }

    @Test
    fun savedCaseKeepsOrChangesItsAssignment() {
        val numbered = caseProceeding(CaseRecord(number = "А40-123/2024"), null, null)
        // Once assigned, a changed number does not re-derive the assignment.
        val renumbered = caseProceeding(numbered.copy(number = "2-5/2024"), numbered, null)
        assertEquals(numbered.proceedingAssignment, renumbered.proceedingAssignment)
        // Changing the type by hand on a saved case marks the assignment MANUAL.
        val edited = caseProceeding(numbered.copy(proceedingType = ProceedingType.CIVIL), numbered, null)
        assertEquals(ProceedingType.CIVIL to ProceedingOrigin.MANUAL, edited.proceedingType to edited.proceedingAssignment.origin)
        val unassigned = caseProceeding(CaseRecord(number = "123"), null, null)
        // An unassigned case does take a type once a recognised number is added.
        assertEquals(ProceedingType.CIVIL, caseProceeding(unassigned.copy(number = "2-5/2024"), unassigned, null).proceedingType)
    }
}
