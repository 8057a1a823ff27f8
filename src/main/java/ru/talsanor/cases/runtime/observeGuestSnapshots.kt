package ru.talsanor.cases.runtime

import kotlinx.coroutines.flow.collectLatest

import ru.talsanor.cases.data.LocalRepository

private suspend fun MobileRuntime.observeGuestSnapshots(guest: LocalRepository) {
    // collectLatest cancels an unfinished refresh when a newer guest snapshot arrives.
    guest.snapshots.collectLatest {
        refreshGuestInformation(workspaceValue.value.key)
    }
}
