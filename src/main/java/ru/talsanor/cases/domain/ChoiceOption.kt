/*
 * Pairs a label with an id that defaults to a new newId() call for each instance.
 */
package ru.talsanor.cases.domain

data class ChoiceOption(
    val id: String = newId(),
    val label: String = "",
)
