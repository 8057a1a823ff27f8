/*
 * Opens the runtime workspace for the given session by calling openWorkspace.
 */
package ru.talsanor.cases.runtime

import ru.talsanor.cases.auth.SessionSecret

suspend fun MobileRuntime.openSessionWorkspace(session: SessionSecret) {
    openWorkspace(session)
}
