/*
 * An IOException that carries a numeric status, a code string and a JSON body, which defaults to
 * an empty object; its message includes the status and code.
 */
package ru.talsanor.cases.network

import java.io.IOException
import kotlinx.serialization.json.JsonObject

class ApiFailure(
    val status: Int,
    val code: String,
    val body: JsonObject = JsonObject(emptyMap()),
) : IOException("API request failed ($status, $code)")
