/*
 * Exposes the session store's request call as a suspend function that takes a source, a path, an
 * optional JSON body and an extraction id, and returns the JSON reply.
 */
package ru.talsanor.cases.runtime

import kotlinx.serialization.json.JsonObject

import ru.talsanor.cases.auth.GuestSourceSessions

internal class GuestCourtRequest(
    private val sessions: GuestSourceSessions,
) : suspend (String, String, JsonObject?, String) -> JsonObject {
    override suspend fun invoke(
        source: String,
        path: String,
        body: JsonObject?,
        extractionId: String,
    ): JsonObject = sessions.request(source, path, body, extractionId)
}
