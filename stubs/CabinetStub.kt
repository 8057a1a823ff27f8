// Stand-in for the cabinet server (not part of the app): an in-memory HTTP server on 127.0.0.1 that
// answers the calls the app makes (mobile auth, sync, decisions, court previews/imports/refreshes)
// and the guest court API. Start: CabinetStub.start(port, users, cardsDir) or main with
// --port N --user email:password (repeatable) --cards DIR.
package ru.talsanor.stubs

import com.sun.net.httpserver.Headers
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.SecureRandom
import java.util.Base64
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject

class CabinetStub private constructor(users: Map<String, String>, cardsDir: File?) {
    private val cards = CourtCards(cardsDir)
    /** Accounts by lower-case e-mail; the user id is derived from the e-mail, so it stays the same between starts. */
    private val accounts = users.entries.associate { (email, password) ->
        val key = email.trim().lowercase()
        key to Account(stableUuid("cabinet-user:$key"), key, password, Previews(cards))
    }
    private val sessions = HashMap<String, Session>()
    private val byAccess = HashMap<String, Session>()
    private val byRefresh = HashMap<String, Session>()
    /** Refresh operation_id -> (refresh token, next token, answer), so a resent rotation gets the same answer. */
    private val rotations = HashMap<String, Triple<String, String, JsonObject>>()
    private val guestGeneration = uuid()
    private val devices = HashMap<String, GuestDevice>()
    private lateinit var server: HttpServer

    val port: Int get() = server.address.port
    val origin: String get() = "http://127.0.0.1:$port"

    private class Session(val id: String, val account: Account, var access: String, var accessExpires: Long, var refresh: String, val refreshExpires: Long)

    private class GuestDevice(val id: String, var expires: Long, val previews: Previews)

    fun stop() = server.stop(0)

    private fun handle(exchange: HttpExchange) {
        val reply = try {
            val bytes = exchange.requestBody.readNBytes(MAX_BODY + 1)
            if (bytes.size > MAX_BODY) fail(413, "request_too_large")
            val body = if (bytes.isEmpty()) JsonObject(emptyMap()) else Json.parseToJsonElement(bytes.decodeToString()).jsonObject
            val uri = exchange.requestURI
            synchronized(this) { route(exchange.requestMethod, uri.rawPath, query(uri.rawQuery), exchange.requestHeaders, body) }
        } catch (error: ApiError) {
            Reply(error.status, obj("detail" to error.detail()))
        } catch (error: IllegalArgumentException) {
            // Unparsable JSON and other malformed input.
            Reply(400, obj("detail" to obj("code" to "invalid_request", "message" to error.message)))
        } catch (error: Exception) {
            error.printStackTrace()
            Reply(500, obj("detail" to obj("code" to "internal_error")))
        }
        try {
            if (reply.body == null) {
                exchange.sendResponseHeaders(204, -1)
            } else {
                val out = reply.body.toString().toByteArray()
                exchange.responseHeaders.set("Content-Type", "application/json; charset=utf-8")
                exchange.sendResponseHeaders(reply.status, out.size.toLong())
                exchange.responseBody.write(out)
            }
        } finally {
            exchange.close()
        }
    }

    private fun query(raw: String?): Map<String, String> = raw.orEmpty().split('&').filter { it.isNotEmpty() }.associate {
        URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8")
    }

    private fun route(method: String, path: String, query: Map<String, String>, headers: Headers, body: JsonObject): Reply {
        val generation = headers.getFirst("X-Sync-Generation")
        /** The id in the path when method and pattern match ("{id}" stands for one id segment). */
        fun at(verb: String, pattern: String): String? {
            if (method != verb) return null
            val match = Regex(pattern.replace("{id}", "([0-9a-f-]{36})")).matchEntire(path) ?: return null
            return match.groupValues.getOrElse(1) { "" }
        }
        when {
            at("POST", "/v1/mobile/auth/login") != null -> return Reply(200, login(body))
            at("POST", "/v1/mobile/auth/refresh") != null -> return Reply(200, refresh(body))
            at("POST", "/v1/mobile/auth/logout") != null -> return logout(body)
            at("POST", "/v1/guest/source-sessions") != null -> return Reply(200, guestSession(body))
            path.startsWith("/v1/guest/") -> return guest(method, path, headers, body, generation)
        }
        val account = authenticate(headers)
        val limit = { default: Int -> (query["limit"]?.toIntOrNull() ?: default).coerceIn(1, 1000) }
        var id: String? = null
        fun on(verb: String, pattern: String): Boolean = at(verb, pattern)?.also { id = it } != null
        /** A direct action or court call: generation checked, then done once per operation_id. */
        fun once(block: () -> JsonObject): Reply {
            account.checkGeneration(generation)
            val operationId = body.str("operation_id")?.takeIf(::isUuid4) ?: fail(400, "invalid_operation_id")
            account.actions[operationId]?.let { return it }
            val reply = try {
                Reply(200, block())
            } catch (error: ApiError) {
                if (error.status in setOf(401, 410, 429) || error.status >= 500) throw error
                Reply(error.status, obj("detail" to error.detail()))
            }
            account.actions[operationId] = reply
            return reply
        }
        return when {
            on("GET", "/v1/sync/bootstrap") -> Reply(200, account.bootstrap(limit(25), query["page_token"]))
            on("GET", "/v1/changes") -> Reply(200, account.changes(limit(100), query["cursor"]))
            on("POST", "/v1/sync/operations") -> Reply(200, account.operations(body, generation))
            on("GET", "/v1/history") -> Reply(200, account.history())
            on("GET", "/v1/cases/{id}") -> Reply(200, account.also { it.checkGeneration(generation) }.caseDetails(id!!))
            on("GET", "/v1/edit-conflicts") -> Reply(200, account.editConflictList())
            on("POST", "/v1/edit-conflicts/{id}/resolve") -> once { account.resolveEditConflict(id!!, body) }
            on("POST", "/v1/hearings/{id}/locks") -> once { account.setLocks(id!!, body) }
            on("GET", "/v1/source-proposals") -> Reply(200, obj("items" to account.proposals.values.toList()))
            on("POST", "/v1/source-proposals/{id}/decisions") -> once { account.decideProposal(id!!, body) }
            on("GET", "/v1/source-conflicts") -> Reply(200, obj("items" to account.sourceConflicts.values.toList()))
            on("POST", "/v1/source-conflicts/{id}/decisions") -> once { account.decideSourceConflict(id!!, body) }
            on("POST", "/v1/cases/{id}/source-details/decisions") -> once { account.decideCaseDetails(id!!, body) }
            on("POST", "/v1/source-previews") -> {
                account.checkGeneration(generation)
                Reply(200, account.previews.post(body, account.generation))
            }
            on("GET", "/v1/source-previews/{id}") -> Reply(200, account.also { it.checkGeneration(generation) }.previews.get(id!!))
            on("POST", "/v1/cases/{id}/source-imports") -> once { account.importPreview(id!!, body) }
            on("POST", "/v1/cases/{id}/refresh-jobs") -> once { account.startRefresh(id!!, body, cards) }
            on("GET", "/v1/refresh-jobs/{id}") -> Reply(200, account.jobs[id!!] ?: fail(404, "not_found"))
            else -> fail(404, "not_found")
        }
    }

    // ---- mobile auth ----

    private fun token(): String = Base64.getUrlEncoder().withoutPadding().encodeToString(ByteArray(32).also(SecureRandom()::nextBytes))

    private fun sessionBody(session: Session): JsonObject = obj(
        "user" to obj("id" to session.account.id, "email" to session.account.email, "display_name" to session.account.email.substringBefore('@')),
        "token_type" to "Bearer", "access_token" to session.access, "refresh_token" to session.refresh,
        "session_id" to session.id, "access_expires_at" to session.accessExpires, "refresh_expires_at" to session.refreshExpires,
    )

    private fun login(body: JsonObject): JsonObject {
        val account = accounts[body.str("email")?.trim()?.lowercase()]
        if (account == null || account.password != body.str("password")) fail(401, "invalid_credentials")
        val lifetime = if (body.bool("remember_me")) 30 * 86_400L else 86_400L
        val session = Session(uuid(), account, token(), nowSeconds() + ACCESS_SECONDS, token(), nowSeconds() + lifetime)
        sessions[session.id] = session
        byAccess[session.access] = session
        byRefresh[session.refresh] = session
        return sessionBody(session)
    }

    /** Adopts the client's next_refresh_token; the same operation_id with the same tokens gets the same answer. */
    private fun refresh(body: JsonObject): JsonObject {
        val operationId = body.str("operation_id")?.takeIf(::isUuid4) ?: fail(400, "invalid_operation_id")
        val current = body.str("refresh_token") ?: fail(401, "invalid_refresh_token")
        val next = body.str("next_refresh_token") ?: fail(400, "invalid_next_refresh_token")
        rotations[operationId]?.let { (sent, adopted, answer) ->
            if (sent != current || adopted != next) fail(409, "operation_reused")
            if (byRefresh[adopted] == null) fail(401, "invalid_refresh_token")
            return answer
        }
        val session = byRefresh[current]?.takeIf { it.refreshExpires > nowSeconds() } ?: fail(401, "invalid_refresh_token")
        if (next.length !in 32..200 || next in byRefresh) fail(400, "invalid_next_refresh_token")
        byRefresh.remove(session.refresh)
        byAccess.remove(session.access)
        session.refresh = next
        session.access = token()
        session.accessExpires = nowSeconds() + ACCESS_SECONDS
        byRefresh[next] = session
        byAccess[session.access] = session
        return sessionBody(session).also { rotations[operationId] = Triple(current, next, it) }
    }

    /** Revokes the session of a known refresh token; an unknown one is already gone. */
    private fun logout(body: JsonObject): Reply {
        byRefresh[body.str("refresh_token")]?.let { session ->
            sessions.remove(session.id)
            byRefresh.remove(session.refresh)
            byAccess.remove(session.access)
        }
        return Reply(204, null)
    }

    private fun bearer(headers: Headers): String? =
        headers.getFirst("Authorization")?.takeIf { it.startsWith("Bearer ") }?.removePrefix("Bearer ")

    private fun authenticate(headers: Headers): Account =
        byAccess[bearer(headers)]?.takeIf { it.accessExpires > nowSeconds() }?.account ?: fail(401, "invalid_token")

    // ---- guest court API ----

    private fun guestSession(body: JsonObject): JsonObject {
        val secret = body.str("installation_secret")?.takeIf { it.matches(Regex("[A-Za-z0-9_-]{43}")) }
            ?: fail(400, "invalid_installation_secret")
        val device = devices.getOrPut(secret) { GuestDevice(uuid(), 0, Previews(cards)) }
        device.expires = nowSeconds() + ACCESS_SECONDS
        return obj(
            "schema_version" to 1, "token_type" to "Bearer", "access_token" to secret, "device_id" to device.id,
            "generation" to guestGeneration, "access_expires_at" to device.expires,
        )
    }

    private fun guest(method: String, path: String, headers: Headers, body: JsonObject, generation: String?): Reply {
        val device = devices[bearer(headers)]?.takeIf { it.expires > nowSeconds() } ?: fail(401, "invalid_token")
        if (generation != guestGeneration) fail(410, "generation_changed")
        if (method == "POST" && path == "/v1/guest/source-previews") return Reply(200, device.previews.post(body, guestGeneration))
        // HttpURLConnection turns a GET with a body into a POST, so the poll is taken either way.
        val id = Regex("/v1/guest/source-previews/([0-9a-f-]{36})").matchEntire(path)?.groupValues?.get(1)
        if (id != null && method in setOf("GET", "POST")) return Reply(200, device.previews.get(id))
        fail(404, "not_found")
    }

    companion object {
        private const val MAX_BODY = 2 * 1024 * 1024
        private const val ACCESS_SECONDS = 900L

        fun start(port: Int = 0, users: Map<String, String>, cardsDir: File? = null): CabinetStub {
            val stub = CabinetStub(users, cardsDir)
            stub.server = HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0).apply {
                createContext("/") { stub.handle(it) }
                start()
            }
            return stub
        }

        @JvmStatic
        fun main(args: Array<String>) {
            var port = 0
            var cardsDir: File? = null
            val users = LinkedHashMap<String, String>()
            var index = 0
            while (index < args.size) {
                val value = args.getOrNull(index + 1) ?: throw IllegalArgumentException("${args[index]} needs a value")
                when (args[index]) {
                    "--port" -> port = value.toInt()
                    "--user" -> users[value.substringBefore(':')] = value.substringAfter(':')
                    "--cards" -> cardsDir = File(value)
                    else -> throw IllegalArgumentException("unknown option ${args[index]}")
                }
                index += 2
            }
            val stub = start(port, users, cardsDir)
            println("cabinet stand-in on ${stub.origin}")
            Thread.currentThread().join()
        }
    }
}
