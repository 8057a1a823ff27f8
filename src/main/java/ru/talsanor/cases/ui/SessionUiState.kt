/*
 * Describes the session as the UI sees it: its phase, workspace, server and account details, and
 * busy and error flags.
 */
package ru.talsanor.cases.ui

/**
 * By default the session is a guest session with an empty server URL and a null owner.
 */
data class SessionUiState(
    val phase: SessionPhase = SessionPhase.GUEST,
    /** Workspace driving the UI; "guest" by default. */
    val workspaceKey: String = "guest",
    val serverUrl: String = "",
    val ownerId: String? = null,
    val email: String = "",
    val displayName: String = "",
    val remembered: Boolean = false,
    val busy: Boolean = false,
    val error: String? = null,
    val viewingLocal: Boolean = false,
)
