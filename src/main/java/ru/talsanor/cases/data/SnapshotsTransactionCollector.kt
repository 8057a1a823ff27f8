package ru.talsanor.cases.data

import androidx.room.withTransaction
import ru.talsanor.cases.domain.AppSnapshot

// Rebuilds the snapshot inside a transaction each time the watched tables change.
internal class SnapshotsTransactionCollector(
    private val collector: kotlinx.coroutines.flow.FlowCollector<AppSnapshot>,
    private val repository: LocalRepository,
    private val ownerId: String
) : kotlinx.coroutines.flow.FlowCollector<Set<String>> {
    override suspend fun emit(value: Set<String>) {
        // The set of changed table names is ignored, so any change rebuilds the whole snapshot,
        // and the transaction keeps its reads consistent.
        collector.emit(repository.database.withTransaction { repository.loadSnapshot(ownerId) })
    }
}
