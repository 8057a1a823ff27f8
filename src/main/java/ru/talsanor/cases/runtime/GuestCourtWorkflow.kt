/*
 * Moves locally stored court-data requests for a guest session, with no account connected, through
 * a remote preview service, one pass per call to advance. Each active request is checked against
 * the current server generation, posted once while pending, and then polled by id. validate checks
 * every response before any state changes. Permanent failures block a request, while transient
 * ones keep its phase for a later pass.
 */
package ru.talsanor.cases.runtime

import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.first
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import ru.talsanor.cases.data.LocalRepository
import ru.talsanor.cases.data.guestSourceBound
import ru.talsanor.cases.domain.CourtRequest
import ru.talsanor.cases.domain.ValidationException
import ru.talsanor.cases.domain.requireUuid
import ru.talsanor.cases.network.ApiFailure
import ru.talsanor.cases.network.NetworkUnavailable
import ru.talsanor.cases.network.safeNetworkMessage

/**
 * request is called as (HTTP method, path, optional JSON body, generation) and returns the parsed
 * response. ensureGeneration must yield a UUID. now sets the clock used for the retry delay.
 */
class GuestCourtWorkflow(
    private val repository: LocalRepository,
    private val request: suspend (String, String, JsonObject?, String) -> JsonObject,
    private val ensureGeneration: suspend () -> String,
    private val now: () -> Long = { System.currentTimeMillis() },
) {
    // Handles at most 12 active requests, oldest first. Returns true only if at least one reached
    // "succeeded" in this pass.
    suspend fun advance(): Boolean {
        var changed = false
        val journal = repository.courtRequests()
        val snapshot = repository.snapshots.first()
        // A connected session stops the whole pass before any record is touched.
        if (snapshot.syncSummary.connected) {
            throw ValidationException("Гостевой загрузчик не изменяет запросы аккаунта")
        }
        for (current in journal.filter(CourtRequest::active).sortedBy(CourtRequest::createdAtMillis).take(12)) {
            // Недавно завершившиеся ошибкой запросы повторяем не раньше чем через 15 секунд.
            if (current.error != null && now() - current.updatedAtMillis < 15_000L) continue
            var record = current
            try {
                if (record.kind !in setOf("preview", "refresh")) {
                    throw ValidationException("Неизвестный локальный запрос")
                }
                if (record.kind == "refresh") {
                    // A refresh re-reads the latest snapshot. If the case is gone, deleted or now
                    // has another source URL, the request is cancelled instead of sent.
                    val source = repository.snapshots.first()
                        .cases.find { it.id == record.caseId && !it.deleted }?.sourceUrl
                    if (source != record.sourceUrl) {
                        repository.updateCourtRequest(record.copy(
                            phase = "cancelled",
                            error = "Дело удалено или ссылка изменилась. Данные сохранены.",
                        ))
                        continue
                    }
                }
                val generation = requireUuid(ensureGeneration())
                // Records carrying the placeholder "guest-unbound" are bound to the current
                // generation, so the check below passes for them.
                if (record.generation == "guest-unbound") {
                    record = repository.bindGuestCourtGeneration(record.id, generation)
                }
                if (record.generation != generation) {
                    repository.updateCourtRequest(record.copy(
                        phase = "generation_changed",
                        error = "Проверка относится к прежней версии сервера. Получите сведения заново.",
                    ))
                    continue
                }
                // After a successful POST, the record is saved as "accepted" with its remote id
                // before polling. If the GET then fails, the catch keeps "accepted", and the next
                // pass polls again instead of posting twice.
                if (record.phase == "pending") {
                    val parsed = Json.parseToJsonElement(record.bodyJson).jsonObject
                    val posted = request("POST", "/v1/guest/source-previews", parsed, generation)
                    val id = posted["id"]?.jsonPrimitive?.content?.let(::requireUuid)
                        ?: throw ApiFailure(502, "invalid_court_response")
                    validate(posted, id, generation, record.sourceUrl)
                    record = record.copy(phase = "accepted", remoteId = id, responseJson = posted.toString(), error = null)
                    repository.updateCourtRequest(record)
                }
                // A non-pending record without a remote id throws IllegalArgumentException here,
                // which the catch treats as permanent ("blocked").
                val remoteId = requireNotNull(record.remoteId)
                val response = request("GET", "/v1/guest/source-previews/$remoteId", null, generation)
                validate(response, remoteId, generation, record.sourceUrl)
                record = record.copy(responseJson = response.toString())
                // The assertion relies on validate having required one of five known statuses.
                // "blocked" and "error" both reach the else branch.
                when (response["status"]!!.jsonPrimitive.content) {
                    "queued", "running" -> repository.updateCourtRequest(
                        record.copy(responseJson = response.toString(), error = null),
                    )
                    "succeeded" -> {
                        if (record.kind == "refresh") {
                            repository.completeGuestCourtRefresh(record.id, response.toString())
                        } else {
                            repository.updateCourtRequest(
                                record.copy(phase = "succeeded", responseJson = response.toString(), error = null),
                            )
                        }
                        changed = true
                    }
                    else -> repository.updateCourtRequest(
                        record.copy(
                            phase = "blocked",
                            responseJson = response.toString(),
                            error = sourceError(response),
                        ),
                    )
                }
            } catch (error: CancellationException) {
                // Cancellation is rethrown so it stops the pass rather than being saved as a
                // request error.
                throw error
            } catch (error: Exception) {
                // Failed require checks in validate arrive as IllegalArgumentException and count
                // as permanent. For example, ApiFailure 429 ends "blocked" with the limit message,
                // and 410 ends "generation_changed". A 401 or 500 keeps the current phase with its
                // message set, so the 15-second delay governs the next try.
                val permanent = error is ValidationException ||
                    error is IllegalArgumentException ||
                    error is ApiFailure && error.status in setOf(400, 403, 404, 409, 410, 413, 422, 429)
                val generationChanged = error is ApiFailure && error.status == 410
                val message = when {
                    generationChanged ->
                        "Проверка относится к прежней версии сервера. Получите сведения заново."
                    error is NetworkUnavailable ->
                        "Нет связи с сервисом получения с судов. Загрузка продолжится при подключении; дела остаются на телефоне."
                    error is ApiFailure && error.status == 429 ->
                        "Достигнут лимит загрузок. Повторите позже; локальные дела сохранены."
                    error is ApiFailure && error.status == 401 ->
                        "Разрешение чтения обновляется. Локальные дела сохранены."
                    error is ApiFailure && error.status == 404 ->
                        "Проверка больше недоступна. Получите сведения по ссылке заново; прежние даты сохранены."
                    error is ValidationException -> error.message
                        ?: "Неполные сведения не меняют календарь."
                    else -> safeNetworkMessage(error)
                }
                val finalPhase = when {
                    generationChanged -> "generation_changed"
                    permanent -> "blocked"
                    else -> record.phase
                }
                repository.updateCourtRequest(
                    record.copy(phase = finalPhase, error = message),
                )
            }
        }
        return changed
    }

    private fun validate(
        response: JsonObject,
        expectedId: String,
        generation: String,
        importedSourceUrl: String,
    ) {
        // The response must echo the expected id and a known status. A generation, if present,
        // must equal the one sent.
        require(response["id"]?.jsonPrimitive?.content == expectedId)
        val status = response["status"]?.jsonPrimitive?.content
        require(status in setOf("queued", "running", "succeeded", "blocked", "error"))
        val resultGeneration = response["generation"]?.jsonPrimitive?.contentOrNull
        require(resultGeneration == null || resultGeneration == generation)
        // A missing source_url or values.number becomes an empty string before guestSourceBound
        // decides whether the answer matches the imported URL. A false result throws with the
        // given message.
        val sourceUrl = response["source_url"]?.jsonPrimitive?.contentOrNull.orEmpty()
        val values = response["values"] as? JsonObject
        val caseNumber = values?.get("number")?.jsonPrimitive?.contentOrNull.orEmpty()
        require(guestSourceBound(importedSourceUrl, sourceUrl, caseNumber)) {
            "Ответ относится к другой карточке суда"
        }
    }

    // Access-denial codes share one message. For other codes, the server message is used, cut to
    // 400 characters, with a generic fallback when it is absent.
    private fun sourceError(response: JsonObject): String =
        when (response["error_code"]?.jsonPrimitive?.contentOrNull) {
            "http_403", "captcha", "forbidden", "blocked" ->
                "Сайт суда ограничил доступ. Прежние даты сохранены."
            "unsupported_source_url" ->
                "Используйте ссылку на карточку КАД или sudrf."
            else -> response["message"]?.jsonPrimitive?.contentOrNull?.take(400)
                ?: "Сведения не получены. Прежние данные сохранены."
        }
}
