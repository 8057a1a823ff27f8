/*
 * Shared case reference data: the fixed list of instance names, party-role keys with Russian
 * labels, random id creation, and the party roles shown for each proceeding type. Every key that
 * activePartyRoles returns is present in PARTY_LABELS, so callers can turn its result straight
 * into labels.
 */
package ru.talsanor.cases.domain

import java.util.UUID

val CASE_INSTANCES = listOf(
    "государственный орган (рассмотрение дела)",
    "государственный орган (пересмотр дела)",
    "первая инстанция (суд)",
    "апелляционная инстанция (суд)",
    "кассационная инстанция (суд)",
    "Верховный Суд РФ (кассация или надзорная инстанция)",
    "Конституционный суд РФ"
)

/**
 * linkedMapOf keeps insertion order, so iterating over it yields the roles in exactly the order
 * written here.
 */
val PARTY_LABELS = linkedMapOf(
    "plaintiffs" to "Истцы",
    "defendants" to "Ответчики",
    "third_parties" to "Третьи лица",
    "administrative_plaintiffs" to "Административные истцы",
    "administrative_defendants" to "Административные ответчики",
    "interested_parties" to "Заинтересованные лица",
    "prosecutors" to "Прокурор",
    "accused" to "Лицо, привлекаемое к административной ответственности",
    "victims" to "Потерпевшие",
    "criminal_defendants" to "Подсудимые"
)

/**
 * Returns a random UUID in its standard 36-character hyphenated string form.
 */
fun newId(): String = UUID.randomUUID().toString()

/**
 * As an expression, this when must cover every ProceedingType entry, and it has no else branch, so
 * a new entry will not compile until its role list is added; UNSPECIFIED gets plaintiffs and
 * defendants.
 */
fun activePartyRoles(type: ProceedingType): List<String> = when (type) {
    ProceedingType.UNSPECIFIED -> listOf("plaintiffs", "defendants")
    ProceedingType.ADMINISTRATIVE_OFFENCE -> listOf("accused", "victims", "prosecutors")
    ProceedingType.ADMINISTRATIVE -> listOf("administrative_plaintiffs", "administrative_defendants", "interested_parties", "prosecutors")
    ProceedingType.CIVIL -> listOf("plaintiffs", "defendants", "third_parties", "prosecutors")
    ProceedingType.CRIMINAL -> listOf("criminal_defendants", "victims")
    ProceedingType.ECONOMIC -> listOf("plaintiffs", "defendants", "third_parties")
}
