/*
 * Carries one session's identity, access and refresh tokens with their expiry values, and flags
 * for a pending rotation and required reauthentication, in a serializable value whose string form
 * hides everything.
 */
package ru.talsanor.cases.auth

import kotlinx.serialization.Serializable

/**
 * The serialized form still holds the tokens, unlike toString. Because pendingRotation and
 * reauthenticationRequired have defaults, data without them decodes as null and false.
 */
@Serializable
data class SessionSecret(
    val origin: String,
    val ownerId: String,
    val email: String,
    val displayName: String,
    val sessionId: String,
    val accessToken: String,
    val accessExpiresAt: Long,
    val refreshToken: String,
    val refreshExpiresAt: Long,
    val remember: Boolean,
    val pendingRotation: PendingRotation? = null,
    val reauthenticationRequired: Boolean = false,
) {
    /** Keeps tokens and other field values out of the string form. */
    override fun toString(): String = "SessionSecret(tokens=<redacted>)"
}
