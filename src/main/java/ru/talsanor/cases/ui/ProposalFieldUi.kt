/*
 * Pairs a field's path and label with its accepted and proposed string values.
 */
package ru.talsanor.cases.ui

data class ProposalFieldUi(
    val path: String,
    val label: String,
    val acceptedValue: String,
    val proposedValue: String,
)
