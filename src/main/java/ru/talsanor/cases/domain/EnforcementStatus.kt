/*
 * Lists the enforcement statuses, each pairing a stored key with a Russian label; fromKey maps a
 * key back by exact match and raises ValidationException for any unknown key.
 */
package ru.talsanor.cases.domain

enum class EnforcementStatus(val key: String, val label: String) {
    DOCUMENT_RECEIVED("document_received", "Документ получен"),
    PROCEEDINGS_OPENED("proceedings_opened", "Производство возбуждено"),
    VOLUNTARY_COMPLETED("voluntary_completed", "Исполнено добровольно"),
    ENFORCED_COMPLETED("enforced_completed", "Исполнено принудительно"),
    RETURNED_UNEXECUTED("returned_unexecuted", "Возвращено без исполнения");

    companion object {
        fun fromKey(key: String): EnforcementStatus = entries.singleOrNull { it.key == key }
            ?: throw ValidationException("Неизвестный статус исполнения")
    }
}
