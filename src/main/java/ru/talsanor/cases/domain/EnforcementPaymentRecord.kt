/*
 * Immutable record of one payment, linked to a case and an enforcement by string ids, with its
 * date and amount kept as text.
 */
package ru.talsanor.cases.domain

data class EnforcementPaymentRecord(
    val id: String = newId(),
    val ownerId: String = "",
    val revision: Long = 0,
    val deleted: Boolean = false,
    val caseId: String = "",
    val enforcementId: String = "",
    val paymentDate: String = "",
    val amount: String = "",
    val notes: String = "",
)
