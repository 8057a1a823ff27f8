/*
 * Enumerates session phases: restoring, guest, signed in, or needing re-authentication.
 */
package ru.talsanor.cases.ui

enum class SessionPhase {
    RESTORING,
    GUEST,
    SIGNED_IN,
    REAUTH_REQUIRED,
}
