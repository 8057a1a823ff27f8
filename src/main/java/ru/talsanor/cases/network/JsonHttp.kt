/*
 * Sends JSON requests to a cabinet server through HttpURLConnection on the IO dispatcher and
 * returns the reply as a JsonObject or throws ApiFailure or NetworkUnavailable. Before connecting,
 * request checks both the given origin and the dialled origin with canonicalServer, which reduces
 * an address to scheme, lower-case host and non-default port and rejects anything else. Replies
 * are buffered in memory up to 8 MiB and parsed only when declared as application/json, and error
 * bodies yield a short code. safeNetworkMessage turns the failures thrown here into user-facing
 * text.
 */
package ru.talsanor.cases.network

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URI
import java.net.URL
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import ru.talsanor.cases.BuildConfig

/** Прямой HTTP-транспорт. Токен всегда уходит только в Authorization, не в URL. */
class JsonHttp(private val timeoutMillis: Int = 15_000) : JsonRequester {
    override suspend fun request(
        origin: String,
        method: String,
        path: String,
        body: JsonObject?,
        accessToken: String?,
        generation: String?,
    ): JsonObject =
        withContext(Dispatchers.IO) {
            require(origin == canonicalServer(origin))
            // The path is appended to the origin as raw text, so it must start with /v1/ and carry
            // no fragment, backslash or ".." segment.
            require(path.startsWith("/v1/") && !path.contains('#') && !path.contains('\\') && ".." !in path)
            require(method in setOf("GET", "POST", "PATCH", "PUT", "DELETE"))
            // The dialled address comes from CabinetEndpoint.transportOrigin and must pass the
            // same canonical check as origin.
            val destination = CabinetEndpoint.transportOrigin(origin)
            require(destination == canonicalServer(destination))
            val connection = URL(destination + path).openConnection() as HttpURLConnection
            try {
                connection.apply {
                    requestMethod = method
                    connectTimeout = timeoutMillis
                    readTimeout = timeoutMillis
                    // A 3xx reply is not followed; it falls into the error branch and, without a
                    // valid code in its body, becomes redirect_rejected.
                    instanceFollowRedirects = false
                    useCaches = false
                    setRequestProperty("Accept", "application/json")
                    // The reader below decodes raw bytes as UTF-8 text, so only an uncompressed
                    // body is requested.
                    setRequestProperty("Accept-Encoding", "identity")
                    accessToken?.let { setRequestProperty("Authorization", "Bearer $it") }
                    generation?.let { value ->
                        require(Regex("[0-9a-f-]{36}").matches(value))
                        setRequestProperty("X-Sync-Generation", value)
                    }
                }
                if (body != null) {
                    val bytes = body.toString().toByteArray(Charsets.UTF_8)
                    // The 2 MiB limit is checked before any byte is written to the connection.
                    require(bytes.size <= 2_097_152) { "Слишком большой запрос" }
                    connection.setRequestProperty("Content-Type", "application/json")
                    connection.doOutput = true
                    // The buffered body goes out with a Content-Length header. A streaming mode
                    // would make HttpURLConnection drop the body of a 401 reply (its error code).
                    connection.outputStream.use { it.write(bytes) }
                }
                // Reading the status performs the exchange; a connection or timeout IOException
                // here becomes NetworkUnavailable.
                val status = connection.responseCode
                // A 204 returns an empty object without reading a body or checking its content
                // type.
                if (status == HttpURLConnection.HTTP_NO_CONTENT) return@withContext JsonObject(emptyMap())
                val responseStream = if (status in 200..299) {
                    connection.inputStream
                } else {
                    // errorStream can be null when the reply has no body; then responseBytes stays
                    // empty and the code falls back below.
                    connection.errorStream
                }
                val responseBytes = ByteArrayOutputStream()
                responseStream?.use { input ->
                    val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                    while (true) {
                        val read = input.read(buffer)
                        if (read < 0) break
                        // The cap is checked before writing, e.g. 8,388,000 buffered plus 8,192
                        // read exceeds 8,388,608 and fails with 502.
                        if (responseBytes.size() + read > 8 * 1024 * 1024) {
                            throw ApiFailure(502, "response_too_large")
                        }
                        responseBytes.write(buffer, 0, read)
                    }
                }
                val contentType = connection.contentType
                    ?.substringBefore(';')
                    ?.trim()
                    ?.lowercase()
                // "application/json; charset=utf-8" reduces to "application/json"; invalid JSON or
                // a non-object root yields null.
                val parsedJson = if (contentType == "application/json") {
                    runCatching {
                        Json.parseToJsonElement(responseBytes.toString("UTF-8")).jsonObject
                    }.getOrNull()
                } else {
                    null
                }
                if (status !in 200..299) {
                    // Uses the nested detail object if present, else the whole body, else an empty
                    // object.
                    val detail = parsedJson
                        ?.get("detail")
                        ?.takeIf { it is JsonObject }
                        ?.jsonObject
                        ?: parsedJson
                        ?: JsonObject(emptyMap())
                    // {"detail":{"code":"invalid_credentials"}} yields invalid_credentials; a
                    // missing code or one with capitals falls back.
                    val code = detail["code"]?.jsonPrimitive?.contentOrNull.orEmpty()
                        .takeIf { it.matches(Regex("[a-z0-9_]{1,100}")) }
                        ?: if (status in 300..399) "redirect_rejected" else "request_failed"
                    throw ApiFailure(status, code, detail)
                }
                // A 2xx reply that is not a JSON object becomes 502 invalid_json_response.
                parsedJson ?: throw ApiFailure(502, "invalid_json_response")
            } catch (failure: ApiFailure) {
                // ApiFailure is caught first and rethrown as is, ahead of the IOException branch.
                throw failure
            } catch (e: IOException) {
                // Any transport-level I/O error is reported as the network being unavailable.
                throw NetworkUnavailable()
            } finally {
                // Runs on every exit, including the thrown failures and the early 204 return.
                connection.disconnect()
            }
        }
}

internal fun canonicalServer(value: String, allowLocalHttp: Boolean = BuildConfig.DEBUG): String {
    val url = try {
        URI(value.trim())
    } catch (_: Exception) {
        throw IllegalArgumentException("Укажите адрес HTTPS-кабинета")
    }
    val valid = url.scheme in listOf("https", "http") &&
        !url.host.isNullOrBlank() &&
        url.rawUserInfo == null &&
        url.rawQuery == null &&
        url.rawFragment == null
    require(valid) { "Укажите обычный HTTPS-адрес без пароля, параметров и фрагмента" }
    require(url.rawPath.isNullOrEmpty() || url.rawPath == "/") { "Нужен адрес кабинета без пути" }
    // Brackets are stripped for the local-host check and restored at the authority, e.g. "[::1]"
    // becomes "::1" then "[::1]".
    val host = url.host.removePrefix("[").removeSuffix("]").lowercase(Locale.ROOT)
    // Plain HTTP is accepted only for local hosts, and only when allowed.
    val development = allowLocalHttp && host in setOf("10.0.2.2", "127.0.0.1", "localhost")
    require(url.scheme == "https" || development) { "Для кабинета требуется HTTPS" }
    // URI reports -1 when no port is given.
    require(url.port == -1 || url.port in 1..65535) { "Недопустимый порт" }
    val port = if (url.port == -1 || (url.scheme == "https" && url.port == 443) ||
        (url.scheme == "http" && url.port == 80)
    ) "" else ":${url.port}"
    val authority = if (host.contains(':')) "[$host]" else host
    return "${url.scheme}://$authority$port"
}

/**
 * The JvmName keeps the extension apart on the JVM from the function below, which takes the same
 * Throwable parameter.
 */
@JvmName("safeNetworkMessageExtension")
internal fun Throwable.safeNetworkMessage(): String = safeNetworkMessage(this)

internal fun safeNetworkMessage(error: Throwable): String = when (error) {
    is NetworkUnavailable -> "Нет связи с кабинетом. Изменения сохранены на телефоне и будут отправлены при подключении."
    is ApiFailure -> when {
        // This case must stay before the generic 401 branch, which would otherwise capture it.
        error.status == 401 && error.code == "invalid_credentials" ->
            "Неверная почта или пароль. Проверьте данные для входа."
        error.status == 401 -> "Нужно снова войти в аккаунт. Локальные данные сохранены."
        error.status == 429 -> "Кабинет просит подождать. Попробуем синхронизировать позже."
        error.status == 409 -> "Запись изменилась на другом устройстве. Нужно выбрать актуальные данные."
        error.status == 404 -> "Эта версия кабинета пока не поддерживает мобильный вход или запись уже недоступна."
        error.status in 500..599 -> "Кабинет временно недоступен. Данные на телефоне сохранены."
        else -> "Кабинет отклонил запрос. Проверьте данные; локальные записи сохранены."
    }
    is IllegalArgumentException -> "Проверьте заполненные данные."
    else -> "Не удалось завершить синхронизацию. Данные на телефоне сохранены."
}
