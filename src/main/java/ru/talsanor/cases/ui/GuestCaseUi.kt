/*
 * Immutable UI model of a guest case: identifiers, counts, an added flag and optional problem
 * text.
 */
package ru.talsanor.cases.ui

data class GuestCaseUi(
    val id: String,
    val title: String,
    val number: String,
    val hearings: Int,
    val events: Int,
    val alreadyAdded: Boolean = false,
    val enforcements: Int = 0,
    val payments: Int = 0,
    val problem: String? = null,
    val links: Int = 0
)
