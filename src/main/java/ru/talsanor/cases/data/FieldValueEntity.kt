/*
 * Holds one stored field value as an immutable record, keeping its JSON payload as an unparsed
 * string.
 */
package ru.talsanor.cases.data

data class FieldValueEntity(
    val ownerId: String,
    val id: String,
    val definitionId: String,
    val targetKind: String,
    val targetId: String,
    val revision: Long,
    val deleted: Boolean,
    val valueJson: String,
)
