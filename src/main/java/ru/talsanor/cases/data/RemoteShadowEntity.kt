/*
 * Immutable owner-scoped value pairing kind and id with revision, deletion flag and JSON.
 */
package ru.talsanor.cases.data

data class RemoteShadowEntity(val ownerId: String, val kind: String, val id: String, val revision: Long, val deleted: Boolean, val json: String)
