/*
 * Defines one suspending call that sends an optional JSON body, token and generation to an origin
 * and path, and returns a JsonObject.
 */
package ru.talsanor.cases.network

import kotlinx.serialization.json.JsonObject

interface JsonRequester {
    suspend fun request(
        origin: String,
        method: String,
        path: String,
        body: JsonObject? = null,
        accessToken: String? = null,
        generation: String? = null
    ): JsonObject
}
