/*
 * Describes a custom field for cases or hearings: its input type, display position, visibility and
 * any choice options.
 */
package ru.talsanor.cases.domain

data class FieldDefinition(
    val id: String = newId(),
    val ownerId: String = "",
    val revision: Long = 0,
    val deleted: Boolean = false,
    val scope: FieldScope = FieldScope.CASE,
    val label: String = "",
    val type: FieldType = FieldType.TEXT,
    val order: Int = 0,
    val hidden: Boolean = false,
    val options: List<ChoiceOption> = emptyList()
)
