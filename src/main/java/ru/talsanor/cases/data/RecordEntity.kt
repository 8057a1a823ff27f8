/*
 * Immutable record row per owner, with kind, optional parent, revision, deletion flag and payload.
 */
package ru.talsanor.cases.data

data class RecordEntity(val ownerId: String, val id: String, val kind: String, val parentId: String?, val revision: Long, val deleted: Boolean, val payload: String)
