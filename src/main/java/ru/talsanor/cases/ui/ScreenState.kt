/*
 * Holds one immutable screen state that combines a domain snapshot with load and save flags,
 * workspace selection, and nested session, sync and guest-import state.
 */
package ru.talsanor.cases.ui

import ru.talsanor.cases.domain.AppSnapshot

/**
 * With its defaults, a new instance starts loading in the "guest" workspace with no error.
 */
data class ScreenState(
    val snapshot: AppSnapshot = AppSnapshot(),
    val loading: Boolean = true,
    val saving: Boolean = false,
    val error: String? = null,
    /** Active local workspace. */
    val workspaceKey: String = "guest",
    val session: SessionUiState = SessionUiState(),
    val sync: SyncUiState = SyncUiState(),
    val bridgeAttached: Boolean = false,
    val guestImport: GuestImportUi = GuestImportUi(),
)
