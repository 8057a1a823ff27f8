/*
 * Pairs an entity kind and id with its local synchronization state.
 */
package ru.talsanor.cases.domain

data class EntitySyncState(val kind: String, val entityId: String, val state: LocalSyncState)
