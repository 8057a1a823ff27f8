/*
 * Immutable value tying a hearing id and a Long revision to a field list that defaults to empty.
 */
package ru.talsanor.cases.ui

data class HearingAutomationUi(
    val hearingId: String,
    val hearingRevision: Long,
    val fields: List<AutomationFieldUi> = emptyList()
)
