/*
 * Keeps the signed-in mobile session for one server. It loads the session once from
 * CredentialStorage, publishes it through the active and warning flows, and persists each change
 * before publishing it. All vault changes run under stateMutex, and network calls run outside it.
 * After a call, the code checks whether the session changed meanwhile; if so, the result is not
 * installed and its tokens join a revocation queue. Refresh stores its rotation before calling the
 * server. flushRevocations later drains that queue through the logout endpoint.
 */
package ru.talsanor.cases.auth

import android.util.Base64
import java.security.SecureRandom
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put
import ru.talsanor.cases.domain.newId
import ru.talsanor.cases.domain.requireUuid
import ru.talsanor.cases.network.ApiFailure
import ru.talsanor.cases.network.JsonRequester
import ru.talsanor.cases.network.canonicalServer

/**
 * Time and token generation are constructor parameters so they can be replaced. The default token
 * is 48 random bytes, encoded as 64 URL-safe characters with no padding, which fits the 32..200
 * length parseSession demands of refresh tokens.
 */
class MobileSessions(
    private val storage: CredentialStorage,
    private val http: JsonRequester,
    private val nowSeconds: () -> Long = { System.currentTimeMillis() / 1_000L },
    private val randomToken: () -> String = {
        val bytes = ByteArray(48)
        SecureRandom().nextBytes(bytes)
        Base64.encodeToString(bytes, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
    },
) {
    // Set when stored credentials could not be loaded. The next write first asks storage to forget
    // them, then clears this flag.
    private var corruptVault = false
    private val stateMutex = Mutex()
    private val refreshMutex = Mutex()
    private var initialized = false
    // Bumped by every login and logout. login compares the value it captured before its network
    // call with the current one to detect a concurrent sign-in or sign-out.
    private var epoch = 0L
    // In-memory copy of what storage last accepted. activeValue mirrors vault.active.
    private var vault: VaultState = VaultState()
    private val activeValue = MutableStateFlow<SessionSecret?>(null)
    val active: StateFlow<SessionSecret?> = activeValue.asStateFlow()
    private val warningValue = MutableStateFlow<String?>(null)
    val warning: StateFlow<String?> = warningValue.asStateFlow()

    // Idempotent, and serialised by stateMutex so storage is read only once. Cancellation is
    // rethrown before initialized is set, so a later call retries.
    suspend fun initialize() {
        stateMutex.withLock {
            if (initialized) {
                return
            }
            // Any other failure discards the stored state and starts empty with a warning. That
            // includes an unreadable vault, a stored session with remember false or a
            // non-canonical origin, or a bad owner id.
            vault = try {
                withContext(Dispatchers.IO) { storage.read() }.also { state ->
                    state.active?.let { session ->
                        require(
                            session.remember &&
                                canonicalServer(session.origin) == session.origin,
                        )
                        requireUuid(session.ownerId)
                    }
                }
            } catch (cause: CancellationException) {
                throw cause
            } catch (_: Exception) {
                corruptVault = true
                warningValue.value =
                    "Сохранённый вход недоступен. Войдите снова; локальные дела сохранены."
                VaultState()
            }
            // Published only after validation, so observers never see a rejected stored session.
            activeValue.value = vault.active
            initialized = true
        }
    }

    // Callers hold stateMutex. Memory changes only after storage.write returns, so a failed write
    // leaves vault and the flow as they were. NonCancellable keeps a started write and the
    // matching memory update together.
    private suspend fun write(next: VaultState) {
        withContext(NonCancellable) {
            withContext(Dispatchers.IO) {
                if (corruptVault) {
                    storage.forgetUnreadableCredentials()
                    corruptVault = false
                }
                storage.write(next)
            }
            vault = next
            activeValue.value = next.active
        }
    }

    // Builds one queue entry per distinct token. For example, refresh token "A" with staged next
    // token "B" gives two entries, while a blank refresh token left by rejectCredentials gives
    // only the staged one, or none.
    private fun revocations(secret: SessionSecret?): List<PendingRevocation> {
        if (secret == null) {
            return emptyList()
        }
        return listOfNotNull(
            secret.refreshToken.takeIf { it.isNotBlank() },
            secret.pendingRotation?.nextRefreshToken,
        )
            .distinct()
            .map { token -> PendingRevocation(newId(), secret.origin, token) }
    }

    // Keeps the first entry for each origin and token pair, so re-queuing the same token does not
    // create a duplicate under a new id.
    private fun dedupe(items: List<PendingRevocation>): List<PendingRevocation> =
        items.distinctBy { it.origin to it.refreshToken }

    suspend fun login(
        originInput: String,
        email: String,
        password: String,
        remember: Boolean,
        deviceName: String,
    ): SessionSecret {
        initialize()
        val origin = canonicalServer(originInput)
        // Claims an epoch before the request, so a later login or logout invalidates this attempt.
        val attempt = stateMutex.withLock {
            epoch += 1
            epoch
        }
        val response = http.request(
            origin = origin,
            method = "POST",
            path = "/v1/mobile/auth/login",
            body = buildJsonObject {
                put("email", email.trim())
                put("password", password)
                put("remember_me", remember)
                // The device name is cut to 100 characters.
                put("device_name", deviceName.take(100))
            },
        )
        val session = parseSession(response, origin, remember)

        stateMutex.withLock {
            // Another login or a logout ran during the request. The fresh session is not
            // installed, but its tokens are queued so the server session can still be revoked.
            if (attempt != epoch) {
                val retained = vault.copy(revocations = dedupe(vault.revocations + revocations(session)))
                write(retained)
                throw SessionChanged()
            }
            // The replaced session's tokens are queued for revocation.
            val next = VaultState(
                active = session,
                revocations = dedupe(vault.revocations + revocations(vault.active)),
            )
            val previous = vault
            // On a failed write, the new session's tokens are added to the queue in memory only,
            // so a later write or flush can still revoke them.
            try {
                write(next)
            } catch (error: Exception) {
                // токены несохранённой сессии ставятся в очередь отзыва
                vault = previous.copy(revocations = previous.revocations + revocations(session))
                throw error
            }
            warningValue.value = null
            return session
        }
    }

    // Bumping epoch makes any in-flight login discard its result.
    suspend fun logout() {
        initialize()
        stateMutex.withLock {
            epoch += 1
            val next = VaultState(
                active = null,
                revocations = dedupe(vault.revocations + revocations(vault.active)),
            )
            // If persisting fails, storage is told to forget credentials and memory still moves to
            // signed out. The pending revocations then exist only in memory, which the warning
            // reflects.
            try {
                write(next)
            } catch (_: Exception) {
                withContext(Dispatchers.IO) {
                    storage.forgetUnreadableCredentials()
                }
                vault = next
                activeValue.value = null
                warningValue.value =
                    "Вход удалён с телефона. Серверный отзыв сессии пока не подтверждён."
            }
        }
    }

    // Works on a snapshot. Each item is removed by id after the server accepts it or answers 401
    // or 410, which count as already revoked. Any other failure stops the loop and leaves the rest
    // queued; entries added meanwhile survive because removal is by id.
    suspend fun flushRevocations() {
        initialize()
        val initial = stateMutex.withLock { vault.revocations.toList() }
        for (item in initial) {
            try {
                http.request(
                    origin = item.origin,
                    method = "POST",
                    path = "/v1/mobile/auth/logout",
                    body = buildJsonObject { put("refresh_token", item.refreshToken) },
                )
            } catch (failure: ApiFailure) {
                if (failure.status !in setOf(401, 410)) throw failure
            }
            stateMutex.withLock {
                val remaining = vault.revocations.filterNot { it.id == item.id }
                write(vault.copy(revocations = remaining))
            }
        }
    }

    suspend fun needsRevocation(): Boolean {
        initialize()
        return stateMutex.withLock {
            vault.revocations.isNotEmpty()
        }
    }

    // Compares identity but not tokens, so a session stays the same across token rotation.
    private fun sameIdentity(first: SessionSecret?, second: SessionSecret): Boolean =
        first != null &&
            first.origin == second.origin &&
            first.ownerId == second.ownerId &&
            first.sessionId == second.sessionId

    // Only the session that is still active is locked. Its tokens are wiped and
    // reauthenticationRequired forces a new login, while identity fields stay so the account
    // remains known.
    private suspend fun rejectCredentials(expected: SessionSecret) {
        stateMutex.withLock {
            if (sameIdentity(vault.active, expected)) {
                write(
                    vault.copy(
                        active = expected.copy(
                            accessToken = "",
                            refreshToken = "",
                            pendingRotation = null,
                            reauthenticationRequired = true,
                        ),
                    ),
                )
            }
        }
    }

    // refreshMutex allows one rotation at a time. stateMutex is held only while staging and
    // committing, never during the network call. Passing rejectedAccess forces rotation when the
    // server refused that exact token even though it looks unexpired.
    suspend fun refresh(rejectedAccess: String? = null): SessionSecret {
        initialize()
        refreshMutex.withLock {
            val staged = stateMutex.withLock {
                val current = vault.active ?: throw ApiFailure(401, "unauthenticated")
                if (current.reauthenticationRequired) {
                    throw ApiFailure(401, "session_expired")
                }
                // An expired refresh token cannot rotate, so the session is locked for
                // reauthentication.
                if (current.refreshExpiresAt <= nowSeconds()) {
                    write(
                        vault.copy(
                            active = current.copy(
                                accessToken = "",
                                refreshToken = "",
                                pendingRotation = null,
                                reauthenticationRequired = true,
                            ),
                        ),
                    )
                    throw ApiFailure(401, "session_expired")
                }
                // access ещё действителен и не отклонён сервером — обновление не нужно
                if (
                    current.pendingRotation == null &&
                    current.accessExpiresAt > nowSeconds() + 15 &&
                    (rejectedAccess == null || current.accessToken != rejectedAccess)
                ) {
                    return@withLock current
                }
                // Access is treated as expiring within 15 seconds: with expiry 1000 and now 990,
                // 1000 > 1005 fails and rotation starts. An existing pendingRotation is reused, so
                // a repeat after a crash sends the same operation id and next token.
                val updated = if (current.pendingRotation != null) {
                    current
                } else {
                    current.copy(
                        pendingRotation = PendingRotation(
                            operationId = newId(),
                            nextRefreshToken = randomToken(),
                        ),
                    )
                }
                if (updated != current) {
                    // The rotation is persisted before the request, so the chosen next token is
                    // never lost if the server accepts it.
                    write(vault.copy(active = updated))
                }
                updated
            }

            // No pending rotation means the block returned the still-valid session.
            val rotation = staged.pendingRotation
                ?: return staged
            val response = try {
                http.request(
                    origin = staged.origin,
                    method = "POST",
                    path = "/v1/mobile/auth/refresh",
                    body = buildJsonObject {
                        put("operation_id", rotation.operationId)
                        put("refresh_token", staged.refreshToken)
                        put("next_refresh_token", rotation.nextRefreshToken)
                    },
                )
            } catch (failure: ApiFailure) {
                // 401 here means the refresh token was refused.
                if (failure.status == 401) {
                    rejectCredentials(staged)
                }
                throw failure
            }
            val next = parseSession(response, staged.origin, staged.remember)
            // The server must keep the owner and session and adopt the next token this client
            // chose.
            require(
                next.ownerId == staged.ownerId &&
                    next.sessionId == staged.sessionId &&
                    next.refreshToken == rotation.nextRefreshToken,
            ) { "Неверная идентичность обновлённой сессии" }

            return stateMutex.withLock {
                // If the session was replaced or its rotation changed during the request, the new
                // tokens are queued and the caller gets SessionChanged.
                if (!sameIdentity(vault.active, staged) || vault.active?.pendingRotation != rotation) {
                    val pending = dedupe(vault.revocations + revocations(next))
                    write(vault.copy(revocations = pending))
                    throw SessionChanged()
                }
                write(vault.copy(active = next))
                next
            }
        }
    }

    // Reads the flow without locking and throws if a different session became active.
    private fun verifyIdentity(origin: String, ownerId: String, secret: SessionSecret) {
        val currentSession = active.value
        if (
            currentSession == null ||
            currentSession.origin != origin ||
            currentSession.ownerId != ownerId ||
            currentSession.sessionId != secret.sessionId
        ) {
            throw SessionChanged()
        }
    }

    // Sends an authorised call for the given owner, refreshing first if needed and retrying once
    // after a 401.
    suspend fun request(
        origin: String,
        ownerId: String,
        method: String,
        path: String,
        body: JsonObject? = null,
        generation: String? = null,
    ): JsonObject {
        initialize()
        var session = active.value ?: throw ApiFailure(401, "unauthenticated")
        if (session.origin != origin || session.ownerId != ownerId) {
            throw SessionChanged()
        }
        if (session.reauthenticationRequired) {
            throw ApiFailure(401, "unauthenticated")
        }
        // Refreshes early when a rotation is pending or the access token expires within 15
        // seconds.
        if (
            session.pendingRotation != null ||
            session.accessExpiresAt <= nowSeconds() + 15
        ) {
            session = refresh()
        }
        verifyIdentity(origin, ownerId, session)
        return try {
            val response = http.request(origin, method, path, body, session.accessToken, generation)
            verifyIdentity(origin, ownerId, session)
            response
        } catch (failure: ApiFailure) {
            // Refresh receives the rejected token so it rotates. A second 401 locks the session.
            if (failure.status != 401) throw failure
            session = refresh(session.accessToken)
            verifyIdentity(origin, ownerId, session)
            try {
                val response = http.request(origin, method, path, body, session.accessToken, generation)
                verifyIdentity(origin, ownerId, session)
                response
            } catch (again: ApiFailure) {
                if (again.status == 401) rejectCredentials(session)
                throw again
            }
        }
    }

    // Missing, null or blank values become a 502 ApiFailure.
    private fun textField(value: JsonObject, key: String): String =
        value[key]?.jsonPrimitive?.contentOrNull?.takeIf { it.isNotBlank() }
            ?: throw ApiFailure(502, "invalid_session_response")

    // longOrNull accepts a number or a numeric string. Anything else becomes a 502.
    private fun epochField(value: JsonObject, key: String): Long =
        value[key]?.jsonPrimitive?.longOrNull
            ?: throw ApiFailure(502, "invalid_session_response")

    // Origin and remember come from the caller, not the response. Missing user, owner id, session
    // id, token or expiry fields give a 502 ApiFailure, while a failed require throws
    // IllegalArgumentException.
    private fun parseSession(value: JsonObject, origin: String, remember: Boolean): SessionSecret {
        val user = value["user"]?.jsonObject ?: throw ApiFailure(502, "invalid_session_response")
        val ownerId = user["id"]?.jsonPrimitive?.contentOrNull
            ?: throw ApiFailure(502, "invalid_session_response")
        requireUuid(ownerId)
        require(textField(value, "token_type") == "Bearer")
        val access = textField(value, "access_token")
        val refresh = textField(value, "refresh_token")
        // Both tokens must be 32 to 200 characters; a 64-character token passes.
        require(access.length in 32..200 && refresh.length in 32..200)
        return SessionSecret(
            origin = origin,
            ownerId = ownerId,
            email = user["email"]?.jsonPrimitive?.contentOrNull.orEmpty(),
            displayName = user["display_name"]?.jsonPrimitive?.contentOrNull.orEmpty(),
            sessionId = textField(value, "session_id"),
            accessToken = access,
            accessExpiresAt = epochField(value, "access_expires_at"),
            refreshToken = refresh,
            refreshExpiresAt = epochField(value, "refresh_expires_at"),
            remember = remember,
        )
    }
}
