package ru.talsanor.cases.runtime

import java.util.concurrent.CancellationException

import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.update

import ru.talsanor.cases.auth.SessionSecret
import ru.talsanor.cases.data.LocalRepository

private suspend fun MobileRuntime.observeWorkspaceSnapshots(
    repository: LocalRepository,
    selectedKey: String,
    secret: SessionSecret?,
) {
    // Drop snapshots once the workspace, active session or secret's view key stops matching
    // selectedKey, so a stale collector never caches or renders.
    repository.snapshots.collectLatest { snapshot ->
        if (workspaceValue.value.key != selectedKey ||
            credentials.active.value?.sessionId != secret?.sessionId ||
            viewKey(secret) != selectedKey) return@collectLatest
        snapshots[selectedKey] = snapshot
        try {
            render(selectedKey, repository, snapshot)
        } catch (exception: CancellationException) {
            // Rethrow so collectLatest can cancel this render when a newer snapshot arrives.
            throw exception
        } catch (exception: Exception) {
            // Show the error only while this workspace is still selected.
            if (workspaceValue.value.key == selectedKey) {
                syncValue.update { it.copy(message = "Не удалось показать состояние обмена. Дела сохранены; выполните синхронизацию ещё раз.") }
            }
        }
    }
}
