/*
 * Immutable record of one enforcement, linked to a case by caseId. Every field has a default, so a
 * bare constructor call gives an empty record whose id comes from newId().
 */
package ru.talsanor.cases.domain

/**
 * The three dates, status and debtAmount default to null, and most other text fields default to
 * empty strings. The exceptions are currency, which defaults to RUB, and requirementType, which
 * defaults to PROPERTY.
 */
data class EnforcementRecord(
    val id: String = newId(),
    val ownerId: String = "",
    val revision: Long = 0,
    val deleted: Boolean = false,
    val caseId: String = "",
    val effectiveDate: String? = null,
    val documentSeries: String = "",
    val documentNumber: String = "",
    val documentDate: String? = null,
    val creditors: List<String> = emptyList(),
    val debtors: List<String> = emptyList(),
    val authority: String = "",
    val proceedingNumber: String = "",
    val proceedingDate: String? = null,
    val status: EnforcementStatus? = null,
    val requirementType: EnforcementRequirement = EnforcementRequirement.PROPERTY,
    val currency: String = "RUB",
    val debtAmount: String? = null,
    val notes: String = "",
    val debtorDetails: List<DebtorDetails> = emptyList(),
    val debtorDetailsConflict: Boolean = false,
)
