/*
 * Pairs a case event with its source URL; both keys may be null.
 */
package ru.talsanor.cases.domain

data class GuestEventTransferBinding(
    val caseId: String,
    val eventId: String,
    val sourceUrl: String,
    val sourceKey: String?,
    val contentKey: String?,
    val problem: String? = null
)
