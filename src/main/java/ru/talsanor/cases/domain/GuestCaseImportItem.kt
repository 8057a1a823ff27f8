/*
 * Holds one candidate case for guest import, with counts of its related records, its import status
 * and an optional problem text.
 */
package ru.talsanor.cases.domain

data class GuestCaseImportItem(
    val id: String,
    val title: String,
    val number: String,
    val hearingCount: Int,
    val eventCount: Int,
    val alreadyImported: Boolean,
    val targetCaseId: String,
    val enforcementCount: Int = 0,
    val paymentCount: Int = 0,
    val problem: String? = null,
    val linkCount: Int = 0,
)
