/*
 * Debtor record; when id is omitted, newId() is called for each new instance.
 */
package ru.talsanor.cases.domain

data class DebtorDetails(
    val id: String = newId(),
    val kind: DebtorKind = DebtorKind.PERSON,
    val name: String = "",
    val birthDate: String? = null,
    val inn: String? = null
)
