/*
 * Turns a stream of changed-table-name sets into a stream of owner snapshots; the names in each
 * set are ignored, only each arrival counts.
 */
package ru.talsanor.cases.data

import ru.talsanor.cases.domain.AppSnapshot

internal class SnapshotsFlow(
    private val source: kotlinx.coroutines.flow.Flow<Set<String>>,
    private val repository: LocalRepository,
    private val ownerId: String
) : kotlinx.coroutines.flow.Flow<AppSnapshot> {
    override suspend fun collect(collector: kotlinx.coroutines.flow.FlowCollector<AppSnapshot>) {
        // Each call subscribes to the source afresh, so every collector triggers its own snapshot
        // loads.
        source.collect(SnapshotsTransactionCollector(collector, repository, ownerId))
    }
}
