package ru.talsanor.cases.network

import java.net.URI
import java.util.Locale
import ru.talsanor.cases.BuildConfig

internal fun canonicalServer(value: String, allowLocalHttp: Boolean = BuildConfig.DEBUG): String {
    val url = try {
        URI(value.trim())
    } catch (_: Exception) {
        // Parse errors become IllegalArgumentException, which safeNetworkMessage shows as a
        // data-entry problem.
        throw IllegalArgumentException("Укажите адрес HTTPS-кабинета")
    }
    val valid = url.scheme in listOf("https", "http") &&
        !url.host.isNullOrBlank() &&
        url.rawUserInfo == null &&
        url.rawQuery == null &&
        url.rawFragment == null
    require(valid) { "Укажите обычный HTTPS-адрес без пароля, параметров и фрагмента" }
    require(url.rawPath.isNullOrEmpty() || url.rawPath == "/") { "Нужен адрес кабинета без пути" }
    // Brackets are stripped from IPv6 literals for the host check and restored below.
    val host = url.host.removePrefix("[").removeSuffix("]").lowercase(Locale.ROOT)
    // Plain HTTP is accepted only for local hosts, and only when allowed.
    val development = allowLocalHttp && host in setOf("10.0.2.2", "127.0.0.1", "localhost")
    require(url.scheme == "https" || development) { "Для кабинета требуется HTTPS" }
    require(url.port == -1 || url.port in 1..65535) { "Недопустимый порт" }
    val port = if (url.port == -1 || (url.scheme == "https" && url.port == 443) ||
        (url.scheme == "http" && url.port == 80)
    ) "" else ":${url.port}"
    val authority = if (host.contains(':')) "[$host]" else host
    return "${url.scheme}://$authority$port"
}

internal fun safeNetworkMessage(error: Throwable): String = when (error) {
    is NetworkUnavailable -> "Нет связи с кабинетом. Изменения сохранены на телефоне и будут отправлены при подключении."
    is ApiFailure -> when {
        // Must stay before the plain 401 branch, which would otherwise catch wrong credentials.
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
