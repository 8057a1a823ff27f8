/*
 * Validates and normalizes enforcement records, their debtor details and payments, throwing
 * ValidationException with a user-facing message at the first broken rule. enforcement passes each
 * debtor detail through debtor, normalizes participant names with names, and returns a copy with
 * trimmed texts, canonical dates and the debt amount passed through Rubles. payment applies the
 * same date, notes and amount handling to one payment. The private date and text helpers hold the
 * shared format and length rules.
 */
package ru.talsanor.cases.domain

import java.time.LocalDate

object EnforcementRules {
    /**
     * Null or blank input yields null; any parse failure, including the require checks, becomes
     * the same ValidationException.
     */
    private fun date(value: String?): String? = value?.takeIf { it.isNotBlank() }?.let {
        try {
            require(it.matches(Regex("[0-9]{4}-[0-9]{2}-[0-9]{2}")))
            val parsed = LocalDate.parse(it)
            // A year of 0000 passes the four-digit pattern but fails this range check.
            require(parsed.year in 1..9999)
            parsed.toString()
        } catch (_: Exception) {
            throw ValidationException("Укажите дату в формате ГГГГ-ММ-ДД")
        }
    }

    /**
     * Length is checked before trimming, so surrounding whitespace counts toward the limit.
     */
    private fun text(value: String, max: Int, label: String): String {
        if (value.length > max) throw ValidationException("$label: не более $max символов")
        return value.trim()
    }

    fun debtor(value: DebtorDetails): DebtorDetails {
        requireUuid(value.id)
        val name = text(value.name, 1_000, "Наименование должника")
        if (name.isEmpty()) throw ValidationException("Укажите ФИО или наименование должника")
        val birthDate = date(value.birthDate)
        if (birthDate != null && value.kind !in setOf(DebtorKind.PERSON, DebtorKind.SOLE_TRADER)) {
            throw ValidationException("Дата рождения доступна только физическому лицу или ИП")
        }
        // A blank INN becomes null and skips the digit check.
        val inn = value.inn?.trim()?.takeIf { it.isNotEmpty() }
        // Persons and sole traders need 12 digits and organizations 10; any other kind accepts
        // either length.
        val allowedLengths = when (value.kind) {
            DebtorKind.PERSON, DebtorKind.SOLE_TRADER -> setOf(12)
            DebtorKind.ORGANIZATION -> setOf(10)
            else -> setOf(10, 12)
        }
        if (inn != null && (inn.any { it !in '0'..'9' } || inn.length !in allowedLengths)) {
            throw ValidationException("Проверьте количество цифр ИНН")
        }
        return value.copy(name = name, birthDate = birthDate, inn = inn)
    }

    /**
     * The debt-amount rules apply only when create is true, so updates may keep or omit the amount
     * freely.
     */
    fun enforcement(value: EnforcementRecord, create: Boolean): EnforcementRecord {
        requireUuid(value.id)
        requireUuid(value.caseId)
        if (value.currency != "RUB") throw ValidationException("Поддерживаются рубли")
        val debt = value.debtAmount?.let { Rubles.amount(Rubles.minor(it)) }
        if (create && value.requirementType != EnforcementRequirement.NON_PROPERTY && debt == null) {
            throw ValidationException("Укажите сумму долга")
        }
        if (create && value.requirementType == EnforcementRequirement.NON_PROPERTY && debt != null) {
            throw ValidationException("Для неимущественного требования сумма не применяется")
        }
        // Each list is capped separately at 200 entries.
        if (value.creditors.size > 200 || value.debtors.size > 200 || value.debtorDetails.size > 200) {
            throw ValidationException("Не более 200 участников")
        }
        val enriched = value.debtorDetails.map(::debtor)
        // Duplicate ids are detected by comparing the distinct count with the full count.
        if (enriched.map { it.id }.distinct().size != enriched.size) {
            throw ValidationException("Должники должны иметь разные идентификаторы")
        }
        val debtors = names(value.debtors)
        // Trimmed detail names must equal a normalized participant name exactly; an empty details
        // list always passes.
        val consistent = enriched.all { it.name in debtors }
        // Setting debtorDetailsConflict allows mismatched names to be saved.
        if (!consistent && !value.debtorDetailsConflict) {
            throw ValidationException("Наименования должников не совпадают со списком участников")
        }
        return value.copy(
            effectiveDate = date(value.effectiveDate),
            documentDate = date(value.documentDate),
            proceedingDate = date(value.proceedingDate),
            documentSeries = text(value.documentSeries, 200, "Серия документа"),
            documentNumber = text(value.documentNumber, 200, "Номер документа"),
            authority = text(value.authority, 500, "Орган исполнения"),
            proceedingNumber = text(value.proceedingNumber, 200, "Номер производства"),
            creditors = names(value.creditors),
            notes = if (value.notes.length <= 50_000) value.notes
            else throw ValidationException("Примечания: не более 50000 символов"),
            debtors = debtors,
            debtAmount = debt,
            debtorDetails = enriched
        )
    }

    /**
     * Each entry is trimmed, and an entry that is blank after trimming rejects the whole list.
     */
    private fun names(items: List<String>): List<String> = items.map {
        text(it, 1_000, "Участник").also { item ->
            if (item.isBlank()) throw ValidationException("Список содержит пустую строку")
        }
    }

    fun payment(value: EnforcementPaymentRecord): EnforcementPaymentRecord {
        requireUuid(value.id)
        requireUuid(value.caseId)
        requireUuid(value.enforcementId)
        // Unlike the optional record dates, a payment date is required.
        val date = date(value.paymentDate) ?: throw ValidationException("Укажите дату выплаты")
        if (value.notes.length > 50_000) {
            throw ValidationException("Примечания: не более 50000 символов")
        }
        // The amount is normalized by passing it through Rubles.minor and then back through
        // Rubles.amount.
        return value.copy(paymentDate = date, amount = Rubles.amount(Rubles.minor(value.amount, true)))
    }
}
