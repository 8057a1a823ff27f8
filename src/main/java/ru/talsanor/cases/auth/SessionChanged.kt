package ru.talsanor.cases.auth

/**
 * Бросается, когда аккаунт сменился и результат старого запроса
 * больше не должен применяться.
 */
internal class SessionChanged : IllegalStateException(
    "Аккаунт изменился; старый запрос не применяется"
)
