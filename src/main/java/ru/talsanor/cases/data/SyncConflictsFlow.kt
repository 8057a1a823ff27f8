package ru.talsanor.cases.data

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import ru.talsanor.cases.domain.AppSnapshot
import ru.talsanor.cases.domain.SyncConflictView

// Пропускает значения исходного потока через SyncConflictsCollector, который преобразует их в списки конфликтов.
class SyncConflictsFlow(private val flow: Flow<AppSnapshot>) : Flow<List<SyncConflictView>> {
    override suspend fun collect(collector: FlowCollector<List<SyncConflictView>>) {
        // Each collect subscribes to the source again, and nothing is cached between collectors.
        flow.collect(SyncConflictsCollector(collector))
    }
}
