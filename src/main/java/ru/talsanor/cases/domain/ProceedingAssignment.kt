/*
 * Records how a case's proceeding type was set; defaults to LEGACY with nulls.
 */
package ru.talsanor.cases.domain

data class ProceedingAssignment(
    val origin: ProceedingOrigin = ProceedingOrigin.LEGACY,
    val number: String? = null,
    val ruleVersion: String? = null
)
