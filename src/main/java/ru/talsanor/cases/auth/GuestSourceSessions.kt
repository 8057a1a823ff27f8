/*
 * Keeps one guest session per instance. ensure() loads the stored secret once, or creates and
 * stores a fresh installation secret. When the access token is within 30 seconds of expiry, it
 * exchanges the secret with the server and stores the result. request() accepts only preview paths
 * and the caller's current generation, then sends the call with the access token. On 401 or 410 it
 * marks the stored token expired before rethrowing. The mutex guards loaded and state, and every
 * update is written to storage before it reaches memory.
 */
package ru.talsanor.cases.auth

import java.security.SecureRandom
import java.util.Base64
import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put

import ru.talsanor.cases.domain.newId
import ru.talsanor.cases.domain.requireUuid
import ru.talsanor.cases.network.ApiFailure
import ru.talsanor.cases.network.JsonRequester
import ru.talsanor.cases.network.canonicalServer

class GuestSourceSessions(
    private val storage: CredentialStorage,
    private val http: JsonRequester,
    private val origin: String = "https://guest-api.example",
    private val now: () -> Long = { System.currentTimeMillis() / 1000 },
    private val randomProof: () -> String = { Base64.getUrlEncoder().withoutPadding().encodeToString(ByteArray(32).also(SecureRandom()::nextBytes)) },
) {
    // Storage is read only on the first ensure(); after that, state in memory is the source.
    private var loaded = false
    private var state: SessionSecret? = null
    private val mutex = Mutex()
    private suspend fun write(next: SessionSecret) {
        // The write cannot be cut short by the caller's cancellation. state changes only after the
        // write returns, so a failing write leaves memory as it was.
        withContext(NonCancellable + Dispatchers.IO) { storage.write(VaultState(next)) }
        state = next
    }
    private suspend fun ensure(): SessionSecret = mutex.withLock {
        require(origin == canonicalServer(origin))
        if (!loaded) {
            val saved = withContext(Dispatchers.IO) { storage.read().active }
            // A stored session must match this origin, be remembered, and hold a 43-character
            // token, which is the length of 32 random bytes in unpadded Base64url. Otherwise
            // require throws.
            require(saved == null || origin == saved.origin && saved.remember && saved.refreshToken.matches(Regex("[A-Za-z0-9_-]{43}")))
            state = saved
            loaded = true
        }
        // A fresh installation secret serves as both the access and the refresh token until the first exchange
        var secret = state ?: randomProof().also { require(it.matches(Regex("[A-Za-z0-9_-]{43}"))) }.let {
            // The new secret is stored before any exchange, so a failed exchange retries with the
            // same secret later.
            SessionSecret(origin, newId(), "", "", newId(), it, 0, it, Long.MAX_VALUE, true).also { value -> write(value) }
        }
        // With now() at 1000, an expiry of 1031 returns the cached session, while 1030 triggers an
        // exchange.
        if (secret.accessExpiresAt > now() + 30) return secret
        val response = http.request(origin, "POST", "/v1/guest/source-sessions", buildJsonObject { put("installation_secret", secret.refreshToken) })
        require(response["schema_version"]?.jsonPrimitive?.intOrNull == 1)
        require(response["token_type"]?.jsonPrimitive?.content == "Bearer")
        val access = response["access_token"]?.jsonPrimitive?.content ?: throw ApiFailure(502, "invalid_guest_session")
        // The server must return the installation secret itself as the access token.
        require(access == secret.refreshToken)
        val device = requireUuid(response["device_id"]?.jsonPrimitive?.content ?: throw ApiFailure(502, "invalid_guest_session"))
        val generation = requireUuid(response["generation"]?.jsonPrimitive?.content ?: throw ApiFailure(502, "invalid_guest_session"))
        val expiry = response["access_expires_at"]?.jsonPrimitive?.longOrNull ?: throw ApiFailure(502, "invalid_guest_session")
        require(expiry > now())
        secret = secret.copy(ownerId = device, sessionId = generation, accessToken = access, accessExpiresAt = expiry)
        write(secret)
        return secret
    }
    suspend fun generation() = ensure().sessionId
    suspend fun request(method: String, path: String, body: JsonObject?, generation: String): JsonObject {
        // Allowed paths are the preview collection or one preview addressed by a 36-character id.
        require(path == "/v1/guest/source-previews" || path.matches(Regex("/v1/guest/source-previews/[0-9a-f-]{36}")))
        val first = ensure()
        // A caller holding an older generation gets a 410 without any network call.
        if (first.sessionId != generation) throw ApiFailure(410, "generation_changed")
        try { return http.request(origin, method, path, body, first.accessToken, generation) } catch (failure: ApiFailure) {
            if (failure.status !in setOf(401, 410)) throw failure
            // Expire the stored access token so the next ensure() exchanges it again
            mutex.withLock { state?.let { write(it.copy(accessExpiresAt = 0)) } }
            // A failed re-exchange is ignored so the original failure is rethrown, but
            // cancellation still propagates.
            if (failure.status == 410) try { ensure() } catch (cancelled: CancellationException) { throw cancelled } catch (ignored: Exception) {}
            throw failure
        }
    }
}
