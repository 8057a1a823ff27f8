/*
 * Pairs an entity kind label with a JSON string.
 */
package ru.talsanor.cases.domain

data class RemoteEntity(val kind: String, val json: String)
