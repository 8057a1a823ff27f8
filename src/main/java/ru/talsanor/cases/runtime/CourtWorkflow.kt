/*
 * Drives stored court-source requests (previews, imports and refreshes) through a remote API, one
 * bounded batch per call to advance. Each selected row is first checked against the current sync
 * generation and, for non-preview kinds, against the local case and its cabinet shadow. A pending
 * row is POSTed once: an import finishes at once, while a preview or refresh becomes accepted with
 * a remote id and is then polled by GET until a terminal status. Every outcome, including
 * failures, is written back to the row through the repository, and all HTTP goes through the
 * injected request function.
 */
package ru.talsanor.cases.runtime

import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.first
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import ru.talsanor.cases.auth.SessionChanged
import ru.talsanor.cases.data.LocalRepository
import ru.talsanor.cases.domain.CourtRequest
import ru.talsanor.cases.domain.RemoteEntity
import ru.talsanor.cases.domain.ValidationException
import ru.talsanor.cases.domain.requireUuid
import ru.talsanor.cases.network.ApiFailure
import ru.talsanor.cases.network.safeNetworkMessage

/**
 * The request function is called with method, path, optional JSON body and the row's generation,
 * and returns the parsed response object.
 */
class CourtWorkflow(
    private val repository: LocalRepository,
    private val request: suspend (String, String, JsonObject?, String?) -> JsonObject,
) {
    /**
     * Returns true only when an import or refresh reached a terminal phase in this pass; preview
     * outcomes and still-running jobs leave it false.
     */
    suspend fun advance(): Boolean {
        var somethingChanged = false
        // Works on at most 12 active rows, least recently updated first; the rest wait for a later
        // call.
        repository.courtRequests().filter { it.active }.sortedBy { it.updatedAtMillis }.take(12).forEach { original ->
            var row = original
            // The row is reassigned after acceptance, so a later failure in this pass records the
            // accepted phase and remoteId instead of the stale pending copy.
            try {
                // A generation mismatch is marked without any network call.
                if (repository.syncGeneration() != row.generation) {
                    repository.updateCourtRequest(row.copy(phase = "generation_changed", error = "Сервер восстановлен из другой версии. Получите сведения по ссылке заново."))
                    return@forEach
                }
                if (row.kind != "preview") {
                    // The case must still exist locally and in the cabinet with the same source link.
                    val liveCase = repository.snapshots.first().cases.firstOrNull { it.id == row.caseId }
                    if (liveCase == null || liveCase.deleted || liveCase.sourceUrl != row.sourceUrl) {
                        repository.updateCourtRequest(row.copy(phase = "cancelled", error = "Дело удалено или ссылка изменилась. Прежний запрос не отправлен."))
                        return@forEach
                    }
                    // With no cabinet shadow yet, the row is skipped unchanged and retried on a
                    // later pass.
                    val shadow = repository.getRemoteEntity("case", row.caseId)?.json
                        ?.let(Json::parseToJsonElement)?.jsonObject
                        ?: return@forEach
                    val deleted = shadow["deleted"]?.jsonPrimitive?.booleanOrNull == true
                    if (deleted) {
                        repository.updateCourtRequest(row.copy(phase = "cancelled", error = "Дело удалено в кабинете; загрузка отменена."))
                        return@forEach
                    }
                    val shadowUrl = shadow["source_url"]?.jsonPrimitive?.contentOrNull
                    // A cabinet URL mismatch only skips the row, unlike a local mismatch, which
                    // cancels it.
                    if (shadowUrl != row.sourceUrl) return@forEach
                }
                // Only pending rows are POSTed; a row accepted here falls straight through to its
                // first poll in the same pass.
                if (row.phase == "pending") {
                    val path = when (row.kind) {
                        "preview" -> "/v1/source-previews"
                        "import" -> "/v1/cases/${row.caseId}/source-imports"
                        "refresh" -> "/v1/cases/${row.caseId}/refresh-jobs"
                        else -> throw ValidationException("Неизвестный вид загрузки")
                    }
                    val response = request("POST", path, Json.parseToJsonElement(row.bodyJson).jsonObject, row.generation)
                    // Imports complete synchronously. If operation_id or case_id does not match,
                    // require throws IllegalArgumentException, which is not an ApiFailure, so the
                    // catch keeps the phase pending.
                    if (row.kind == "import") {
                        require(response["operation_id"]?.jsonPrimitive?.content == row.id)
                        require(response["case_id"]?.jsonPrimitive?.content == row.caseId)
                        cacheDetails(row)
                        repository.updateCourtRequest(row.copy(phase = "succeeded", responseJson = response.toString(), error = null))
                        somethingChanged = true
                        return@forEach
                    }
                    // A missing id raises a 502, which is outside the permanent set, so the row
                    // stays pending and is POSTed again next time.
                    val id = (response["id"]?.jsonPrimitive?.content ?: throw ApiFailure(502, "invalid_court_response")).requireUuid()
                    validateResponse(row, response, id)
                    row = row.copy(phase = "accepted", remoteId = id, responseJson = response.toString(), error = null)
                    repository.updateCourtRequest(row)
                }
                // A non-pending row with no remoteId throws here and only gets an error recorded.
                val id = requireNotNull(row.remoteId)
                val path = when (row.kind) {
                    "preview" -> "/v1/source-previews/$id"
                    else -> "/v1/refresh-jobs/$id"
                }
                val status = request("GET", path, null, row.generation)
                validateResponse(row, status, id)
                // validateResponse has already rejected a missing or unknown status, so the
                // non-null assertion holds.
                val state = status["status"]!!.jsonPrimitive.content
                if (state == "queued" || state == "running") {
                    repository.updateCourtRequest(row.copy(responseJson = status.toString(), error = null))
                    return@forEach
                }
                // For a preview, both blocked and error become the blocked phase, with a message
                // from sourceError.
                if (row.kind == "preview") {
                    repository.updateCourtRequest(
                        row.copy(
                            phase = when (state) {
                                "succeeded" -> "succeeded"
                                else -> "blocked"
                            },
                            responseJson = status.toString(),
                            error = if (state == "succeeded") null else sourceError(status),
                        ),
                    )
                } else {
                    // validateResponse guaranteed exactly one item carrying this case_id. Here
                    // completed only ends the job; the outcome comes from the item's own status.
                    val item = status["items"]!!.jsonArray.single().jsonObject
                    val itemStatus = item["status"]?.jsonPrimitive?.content
                    // Case details are refreshed even when the item failed.
                    cacheDetails(row)
                    repository.updateCourtRequest(
                        row.copy(
                            phase = if (itemStatus == "succeeded") "succeeded" else "blocked",
                            responseJson = status.toString(),
                            error = if (itemStatus == "succeeded") null else sourceError(item),
                        ),
                    )
                    somethingChanged = true
                }
            } catch (cancellation: CancellationException) {
                // Cancellation and session changes abort the whole pass instead of being recorded
                // on a single row.
                throw cancellation
            } catch (session: SessionChanged) {
                throw session
            } catch (error: Exception) {
                val failure = error as? ApiFailure
                // Example: a 404 marks the row blocked, while a 500 keeps its phase so the same
                // step is retried.
                val permanent = failure != null && failure.status in setOf(400, 403, 404, 409, 410, 413, 422)
                // 410 is also in the permanent set, but it is tested first below, so it becomes
                // generation_changed.
                val generationChanged = failure?.status == 410
                repository.updateCourtRequest(
                    row.copy(
                        phase = when {
                            generationChanged -> "generation_changed"
                            permanent -> "blocked"
                            else -> row.phase
                        },
                        error = if (generationChanged) {
                            "Проверка относится к прежней версии сервера. Получите сведения по ссылке заново."
                        } else {
                            error.safeNetworkMessage()
                        },
                    ),
                )
                // A 401 is recorded on the row and then rethrown, stopping the remaining rows.
                if (failure?.status == 401) throw error
            }
        }
        return somethingChanged
    }

    /**
     * Each failed require throws IllegalArgumentException, which advance records on the row
     * without changing its phase.
     */
    private fun validateResponse(row: CourtRequest, value: JsonObject, expectedId: String) {
        require(value["id"]?.jsonPrimitive?.content == expectedId)
        val status = value["status"]?.jsonPrimitive?.content
        val allowed = if (row.kind == "preview") {
            setOf("queued", "running", "succeeded", "blocked", "error")
        } else {
            setOf("queued", "running", "completed")
        }
        require(status in allowed)
        if (row.kind == "preview") {
            // A preview response without a generation field is accepted.
            value["generation"]?.jsonPrimitive?.contentOrNull?.let {
                require(it == row.generation)
            }
        } else {
            // A missing items array counts as a 502, while a wrong count or case_id fails the
            // require below.
            val items = value["items"]?.jsonArray ?: throw ApiFailure(502, "invalid_court_response")
            require(
                items.size == 1 &&
                    items.single().jsonObject["case_id"]?.jsonPrimitive?.content == row.caseId,
            )
        }
    }

    /**
     * Fetches the case from the server, checks that its id matches, and stores it as a
     * source_case_details entity.
     */
    private suspend fun cacheDetails(row: CourtRequest) {
        val details = request("GET", "/v1/cases/${row.caseId}", null, row.generation)
        require(details["id"]?.jsonPrimitive?.content == row.caseId)
        repository.applyRemoteEntities(listOf(RemoteEntity("source_case_details", details.toString())))
    }

    /**
     * Known access codes such as captcha map to a fixed access-restricted notice. Otherwise the
     * server's message, or error_message, is cut to 400 characters, with a generic notice when
     * neither is present.
     */
    private fun sourceError(body: JsonObject): String {
        val code = body["error_code"]?.jsonPrimitive?.contentOrNull
        return when {
            code in setOf("http_403", "blocked", "captcha", "forbidden") ->
                "Сайт суда ограничил доступ. Сохранённые данные дела не изменены."
            code == "unsupported_source_url" ->
                "Эта ссылка не поддерживается. Используйте ссылку на карточку КАД или sudrf."
            else -> (body["message"] ?: body["error_message"])?.jsonPrimitive
                ?.contentOrNull
                ?.take(400)
                ?: "Сведения не получены. Сохранённые данные дела не изменены."
        }
    }
}
