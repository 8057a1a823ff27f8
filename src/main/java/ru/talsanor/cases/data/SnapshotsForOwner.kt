/*
 * Builds a snapshot flow for one owner ID that reloads whenever Room's invalidation tracker
 * reports a write to any of the listed tables.
 */
package ru.talsanor.cases.data

import ru.talsanor.cases.domain.AppSnapshot

internal class SnapshotsForOwner(
    private val repository: LocalRepository
) : suspend (String) -> kotlinx.coroutines.flow.Flow<AppSnapshot> {
    override suspend fun invoke(ownerId: String): kotlinx.coroutines.flow.Flow<AppSnapshot> {
        // Only writes to these ten tables produce a new snapshot; changes to any other table go
        // unnoticed by this flow.
        return SnapshotsFlow(
            repository.database.invalidationTracker.createFlow(
                "records",
                "field_values",
                "history",
                "sync_meta",
                "remote_shadows",
                "sync_outbox",
                "sync_conflicts",
                "court_requests",
                "guest_imports",
                "guest_source_rows"
            ),
            repository,
            ownerId
        )
    }
}
