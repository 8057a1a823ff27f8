package ru.talsanor.cases.auth

import kotlinx.serialization.Serializable

/**
 * Незавершённая ротация refresh-токена: идентификатор операции и
 * [nextRefreshToken] — новый refresh token, который должен её заменить.
 *
 * [toString] скрывает содержимое, чтобы токен не попадал в логи.
 */
@Serializable
data class PendingRotation(
    val operationId: String,
    val nextRefreshToken: String,
) {
    /**
     * Replaces the generated data-class toString, which would print both fields, including
     * operationId.
     */
    override fun toString() = "PendingRotation(<redacted>)"
}
