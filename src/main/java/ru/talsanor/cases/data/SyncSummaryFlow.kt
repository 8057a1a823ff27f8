/*
 * Narrows a snapshot flow to its sync summaries by wrapping each downstream collector in
 * SyncSummaryCollector when collection starts.
 */
package ru.talsanor.cases.data

import ru.talsanor.cases.domain.AppSnapshot
import ru.talsanor.cases.domain.SyncSummary

internal class SyncSummaryFlow(
    private val source: kotlinx.coroutines.flow.Flow<AppSnapshot>
) : kotlinx.coroutines.flow.Flow<SyncSummary> {
    override suspend fun collect(collector: kotlinx.coroutines.flow.FlowCollector<SyncSummary>) {
        source.collect(SyncSummaryCollector(collector))
    }
}
