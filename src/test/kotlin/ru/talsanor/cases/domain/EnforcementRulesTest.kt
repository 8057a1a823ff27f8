/*
 * Covers EnforcementRules: normalising an enforcement record, debtor details and payments, and the
 * ValidationException message each wrong input produces.
 */
package ru.talsanor.cases.domain

import org.junit.Assert.assertEquals
import org.junit.Test

// Amounts are not covered: Rubles holds hidden literals, so no amount validates here.
class EnforcementRulesTest {
    /**
     * Padded name and INN, so the tests can see the trimming.
     */
    private val debtor = DebtorDetails(kind = DebtorKind.PERSON, name = " Иванов Иван ", birthDate = "1980-01-02", inn = " 123456789012 ")
    /**
     * Blank proceedingDate plus padded authority and debtor name; the debtors list must match the
     * names in debtorDetails after trimming.
     */
    private val record = EnforcementRecord(
        caseId = newId(), requirementType = EnforcementRequirement.NON_PROPERTY,
        documentDate = "2024-01-05", proceedingDate = " ", authority = " ФССП ",
        debtors = listOf("Иванов Иван "), debtorDetails = listOf(debtor),
    )

    @Test
    fun enforcementIsNormalized() {
        // The blank date becomes null and text fields are trimmed, including the INN inside
        // debtorDetails.
        val saved = EnforcementRules.enforcement(record, create = true)
        assertEquals("2024-01-05", saved.documentDate)
        assertEquals(null, saved.proceedingDate)
        assertEquals("ФССП", saved.authority)
        assertEquals(listOf("Иванов Иван"), saved.debtors)
        assertEquals("123456789012", saved.debtorDetails.single().inn)
    }

    @Test
    fun enforcementErrors() {
        // Only rubles are accepted as currency.
        rejects("Поддерживаются рубли") { EnforcementRules.enforcement(record.copy(currency = "USD"), true) }
        rejects("Укажите сумму долга") {
            // A property requirement demands a debt amount, which NON_PROPERTY does not.
            EnforcementRules.enforcement(record.copy(requirementType = EnforcementRequirement.PROPERTY), true)
        }
        // A day that does not exist in February is refused with the date-format message.
        rejects("Укажите дату в формате ГГГГ-ММ-ДД") { EnforcementRules.enforcement(record.copy(effectiveDate = "2023-02-30"), true) }
        rejects("Должники должны иметь разные идентификаторы") {
            // The same details twice share an id, which is refused.
            EnforcementRules.enforcement(record.copy(debtorDetails = listOf(debtor, debtor)), true)
        }
        rejects("Наименования должников не совпадают со списком участников") {
            // Debtor names must match the names in debtorDetails.
            EnforcementRules.enforcement(record.copy(debtors = listOf("Петров")), true)
        }
        rejects("Список содержит пустую строку") { EnforcementRules.enforcement(record.copy(creditors = listOf(" ")), true) }
    }

    @Test
    fun debtorErrors() {
        rejects("Укажите ФИО или наименование должника") { EnforcementRules.debtor(debtor.copy(name = " ")) }
        rejects("Дата рождения доступна только физическому лицу или ИП") {
            // An organization keeping a birth date is refused; the INN is cleared so that only
            // this rule applies.
            EnforcementRules.debtor(debtor.copy(kind = DebtorKind.ORGANIZATION, inn = null))
        }
        rejects("Проверьте количество цифр ИНН") {
            // With the birth date cleared, the 12-digit INN is refused for an organization.
            EnforcementRules.debtor(debtor.copy(kind = DebtorKind.ORGANIZATION, birthDate = null))
        }
    }

    @Test
    fun paymentNeedsADate() {
        // A blank payment date counts as missing.
        val payment = EnforcementPaymentRecord(caseId = newId(), enforcementId = newId(), paymentDate = " ")
        rejects("Укажите дату выплаты") { EnforcementRules.payment(payment) }
    }
}
