/*
 * Adapts a downstream conflicts-list collector to accept snapshots, forwarding each snapshot's
 * syncConflicts list; identical lists are still emitted again.
 */
package ru.talsanor.cases.data

import ru.talsanor.cases.domain.AppSnapshot
import ru.talsanor.cases.domain.SyncConflictView

internal class SyncConflictsCollector(
    private val collector: kotlinx.coroutines.flow.FlowCollector<List<SyncConflictView>>
) : kotlinx.coroutines.flow.FlowCollector<AppSnapshot> {
    override suspend fun emit(value: AppSnapshot) {
        collector.emit(value.syncConflicts)
    }
}
