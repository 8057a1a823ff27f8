package ru.talsanor.cases.auth

import kotlinx.serialization.Serializable

/**
 * What a CredentialStorage keeps: the active session and the refresh tokens still to be revoked on
 * the server.
 */
@Serializable
data class VaultState(
    val active: SessionSecret? = null,
    val revocations: List<PendingRevocation> = emptyList(),
)
