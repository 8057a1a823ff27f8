// Stand-in for the cabinet server (not part of the app): small JSON helpers and the error type.
package ru.talsanor.stubs

import java.security.MessageDigest
import java.util.UUID
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.longOrNull

/** Turns plain Kotlin values (strings, numbers, booleans, null, maps, lists, JSON) into JSON. */
fun js(value: Any?): JsonElement = when (value) {
    null -> JsonNull
    is JsonElement -> value
    is String -> JsonPrimitive(value)
    is Number -> JsonPrimitive(value)
    is Boolean -> JsonPrimitive(value)
    is Map<*, *> -> JsonObject(value.entries.associate { it.key.toString() to js(it.value) })
    is Iterable<*> -> JsonArray(value.map { js(it) })
    else -> throw IllegalArgumentException("not JSON: $value")
}

fun obj(vararg pairs: Pair<String, Any?>): JsonObject = JsonObject(pairs.associate { it.first to js(it.second) })

/** A copy with the given keys set (a null value is stored as JSON null). */
fun JsonObject.with(vararg pairs: Pair<String, Any?>): JsonObject = JsonObject(this + pairs.associate { it.first to js(it.second) })

fun JsonObject.with(values: Map<String, JsonElement>): JsonObject = JsonObject(this + values)

fun JsonObject.str(key: String): String? = (this[key] as? JsonPrimitive)?.takeIf { it !is JsonNull }?.contentOrNull

fun JsonObject.long(key: String): Long? = (this[key] as? JsonPrimitive)?.takeIf { !it.isString }?.longOrNull

fun JsonObject.bool(key: String): Boolean = (this[key] as? JsonPrimitive)?.booleanOrNull == true

fun JsonObject.objOf(key: String): JsonObject? = this[key] as? JsonObject

fun JsonObject.list(key: String): List<JsonElement> = (this[key] as? JsonArray).orEmpty()

fun JsonObject.objects(key: String): List<JsonObject> = list(key).filterIsInstance<JsonObject>()

fun JsonObject.strings(key: String): List<String> = list(key).mapNotNull { (it as? JsonPrimitive)?.contentOrNull }

fun JsonObject?.orEmpty(): JsonObject = this ?: JsonObject(emptyMap())

val JsonObject.id: String get() = str("id")!!

val JsonObject.revision: Long get() = long("revision") ?: 0L

fun uuid(): String = UUID.randomUUID().toString()

/** True only for the canonical lowercase UUID v4 spelling the app accepts. */
fun isUuid4(value: String?): Boolean = value != null && runCatching {
    val parsed = UUID.fromString(value)
    parsed.version() == 4 && parsed.variant() == 2 && parsed.toString() == value
}.getOrDefault(false)

/** A UUID v4 derived from a text, so the same text always gives the same id. */
fun stableUuid(text: String): String {
    val bytes = MessageDigest.getInstance("SHA-256").digest(text.toByteArray()).copyOf(16)
    bytes[6] = ((bytes[6].toInt() and 0x0f) or 0x40).toByte()
    bytes[8] = ((bytes[8].toInt() and 0x3f) or 0x80).toByte()
    val buffer = java.nio.ByteBuffer.wrap(bytes)
    return UUID(buffer.long, buffer.long).toString()
}

fun sha256(text: String): String =
    MessageDigest.getInstance("SHA-256").digest(text.toByteArray()).joinToString("") { "%02x".format(it) }

fun nowSeconds(): Long = System.currentTimeMillis() / 1000

/** An error answer; the app reads the code from {"detail":{"code":...}}. */
class ApiError(val status: Int, val code: String, val extra: Map<String, Any?> = emptyMap()) : RuntimeException(code) {
    fun detail(): JsonObject = obj("code" to code).with(extra.mapValues { js(it.value) })
}

fun fail(status: Int, code: String, vararg extra: Pair<String, Any?>): Nothing = throw ApiError(status, code, extra.toMap())

/** An HTTP answer; a null body is sent as 204 without content. */
class Reply(val status: Int, val body: JsonObject?)
