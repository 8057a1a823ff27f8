/*
 * Holds the editable text of a court case draft, with roles keyed by role name.
 */
package ru.talsanor.cases.ui

data class CourtDraftFields(
    val title: String = "",
    val number: String = "",
    val court: String = "",
    val instance: String = "",
    val aliases: String = "",
    val roles: Map<String, String> = emptyMap()
)
