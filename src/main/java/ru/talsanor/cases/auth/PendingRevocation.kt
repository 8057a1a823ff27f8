/*
 * Serializable holder of an id, origin and refresh token; toString hides every field.
 */
package ru.talsanor.cases.auth

import kotlinx.serialization.Serializable

@Serializable
data class PendingRevocation(
    val id: String,
    val origin: String,
    val refreshToken: String,
) {
    override fun toString(): String = "PendingRevocation(<redacted>)"
}
