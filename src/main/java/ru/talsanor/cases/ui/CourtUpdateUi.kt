/*
 * Holds an update's request id, status, active flag and optional error.
 */
package ru.talsanor.cases.ui

data class CourtUpdateUi(
    val requestId: String,
    val status: String,
    val active: Boolean,
    val error: String? = null
)
