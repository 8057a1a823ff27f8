/*
 * One labelled field value, with its path and a locked flag.
 */
package ru.talsanor.cases.ui

data class AutomationFieldUi(
    val path: String,
    val label: String,
    val value: String,
    val locked: Boolean
)
