/*
 * Stores one field's value for a given case or hearing, linking a definition id to the target's
 * kind and id.
 */
package ru.talsanor.cases.domain

data class FieldValueRecord(
    val id: String = newId(),
    val ownerId: String = "",
    val revision: Long = 0,
    val deleted: Boolean = false,
    val definitionId: String,
    val targetKind: FieldScope,
    val targetId: String,
    val value: FieldValueData = FieldValueData.Empty
)
