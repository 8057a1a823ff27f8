package ru.talsanor.cases.data

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import ru.talsanor.cases.domain.SyncConflictView

// Пропускает значения исходного потока через MapCollector, который преобразует их в списки конфликтов.
class LocalRepositorySpecialMap2(private val flow: Flow<*>) : Flow<List<SyncConflictView>> {
    override suspend fun collect(collector: FlowCollector<List<SyncConflictView>>) {
        // Each collect subscribes to the source again, and nothing is cached between collectors.
        flow.collect(MapCollector(collector))
    }
}
