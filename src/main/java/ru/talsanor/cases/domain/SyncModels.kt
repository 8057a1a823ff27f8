/*
 * Finds an entity's sync state by kind and id; an entity with no entry counts as SYNCED when
 * connected, else LOCAL_ONLY.
 */
package ru.talsanor.cases.domain

fun AppSnapshot.syncStateFor(kind: String, id: String): LocalSyncState = syncEntries
    .firstOrNull { it.kind == kind && it.entityId == id }
    ?.state
    ?: if (syncSummary.connected) LocalSyncState.SYNCED else LocalSyncState.LOCAL_ONLY
