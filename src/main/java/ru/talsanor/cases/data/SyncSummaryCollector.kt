/*
 * Passes on only the sync summary of each incoming snapshot, one emission per snapshot, with no
 * filtering of repeated summaries.
 */
package ru.talsanor.cases.data

import ru.talsanor.cases.domain.AppSnapshot
import ru.talsanor.cases.domain.SyncSummary

internal class SyncSummaryCollector(
    private val collector: kotlinx.coroutines.flow.FlowCollector<SyncSummary>
) : kotlinx.coroutines.flow.FlowCollector<AppSnapshot> {
    override suspend fun emit(value: AppSnapshot) {
        collector.emit(value.syncSummary)
    }
}
