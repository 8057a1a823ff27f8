/*
 * Tests canonicalServer, which normalises a cabinet address or throws IllegalArgumentException. It
 * also tests the user-facing messages chosen for ApiFailure and NetworkUnavailable.
 */
package ru.talsanor.cases.network

import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class NetworkRulesTest {
    /**
     * Asserts that canonicalServer throws IllegalArgumentException with exactly this message;
     * allowLocalHttp defaults to true in this helper.
     */
    private fun refused(message: String, value: String, allowLocalHttp: Boolean = true) =
        assertEquals(message, assertThrows(IllegalArgumentException::class.java) { canonicalServer(value, allowLocalHttp) }.message)

    @Test
    fun httpsServerIsCanonicalised() {
        // Whitespace is trimmed, the host lowercased, and the default 443 port and trailing slash
        // dropped; a non-default port stays.
        assertEquals("https://cabinet.example", canonicalServer(" https://Cabinet.Example:443/ "))
        assertEquals("https://cabinet.example:8443", canonicalServer("https://cabinet.example:8443"))
    }

    @Test
    fun plainHttpOnlyForLocalHostsInDebug() {
        assertEquals("http://127.0.0.1:8080", canonicalServer("http://127.0.0.1:8080", allowLocalHttp = true))
        refused("Для кабинета требуется HTTPS", "http://127.0.0.1:8080", allowLocalHttp = false)
        // Plain HTTP is refused for a non-local host even when local HTTP is allowed.
        refused("Для кабинета требуется HTTPS", "http://cabinet.example")
    }

    @Test
    fun pathQueryAndPasswordAreRefused() {
        // A path has its own message, while a query and user info share another.
        refused("Нужен адрес кабинета без пути", "https://cabinet.example/api")
        refused("Укажите обычный HTTPS-адрес без пароля, параметров и фрагмента", "https://cabinet.example/?a=1")
        refused("Укажите обычный HTTPS-адрес без пароля, параметров и фрагмента", "https://user:pw@cabinet.example")
    }

    @Test
    fun safeMessages() {
        // The message depends on status and code together, and both the extension form and the
        // plain function form are exercised.
        assertEquals("Неверная почта или пароль. Проверьте данные для входа.", ApiFailure(401, "invalid_credentials").safeNetworkMessage())
        assertEquals("Нужно снова войти в аккаунт. Локальные данные сохранены.", safeNetworkMessage(ApiFailure(401, "token_expired")))
        assertEquals("Кабинет временно недоступен. Данные на телефоне сохранены.", safeNetworkMessage(ApiFailure(503, "request_failed")))
        assertEquals(
            "Нет связи с кабинетом. Изменения сохранены на телефоне и будут отправлены при подключении.",
            NetworkUnavailable().safeNetworkMessage(),
        )
    }
}
