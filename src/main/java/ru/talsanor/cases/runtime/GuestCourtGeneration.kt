/*
 * Wraps the session store's generation lookup as a plain suspend function returning a String.
 */
package ru.talsanor.cases.runtime

import ru.talsanor.cases.auth.GuestSourceSessions

internal class GuestCourtGeneration(
    private val sessions: GuestSourceSessions,
) : suspend () -> String {
    override suspend fun invoke(): String = sessions.generation()
}
