/*
 * Derives enforcement views from an AppSnapshot, and its listing functions skip records flagged
 * deleted. The balance sums a proceeding's payments in minor units via Rubles and compares the
 * total with the parsed debt to choose a state. The search normalizes the query and a combined
 * text of case and proceeding fields the same way, then filters and sorts the results.
 */
package ru.talsanor.cases.domain

import java.math.BigInteger
import java.util.Locale

fun AppSnapshot.enforcementsFor(caseId: String): List<EnforcementRecord> =
    enforcements.filter { it.caseId == caseId && !it.deleted }

fun AppSnapshot.paymentsFor(enforcementId: String): List<EnforcementPaymentRecord> =
    enforcementPayments.filter { it.enforcementId == enforcementId && !it.deleted }

fun AppSnapshot.enforcementBalance(value: EnforcementRecord): EnforcementBalance {
    // Payments are summed as BigInteger minor units, so adding them causes no rounding drift;
    // positive = false is passed here, unlike the debt parse.
    val collectedSum = paymentsFor(value.id).fold(BigInteger.ZERO) { acc, payment ->
        acc + Rubles.minor(payment.amount, positive = false)
    }
    val collected = Rubles.amount(collectedSum)
    // Non-property requirements report only the collected total, and the debt is never read.
    if (value.requirementType == EnforcementRequirement.NON_PROPERTY) {
        return EnforcementBalance(collected, null, null, EnforcementBalanceState.NOT_APPLICABLE)
    }
    val debtAmount = value.debtAmount
    // A debt that fails to parse is treated like a missing one and gives UNKNOWN.
    val debt = debtAmount?.let { runCatching { Rubles.minor(it) }.getOrNull() }
    return when {
        debtAmount == null || debt == null -> EnforcementBalance(collected, null, null, EnforcementBalanceState.UNKNOWN)
        // Example: a debt of 1000.00 with payments of 1200.00 gives OVERPAID, remaining "0.00" and
        // overpaid formatted from the 200.00 difference.
        collectedSum > debt -> EnforcementBalance(collected, "0.00", Rubles.amount(collectedSum - debt), EnforcementBalanceState.OVERPAID)
        collectedSum == debt -> EnforcementBalance(collected, "0.00", "0.00", EnforcementBalanceState.SETTLED)
        else -> EnforcementBalance(collected, Rubles.amount(debt - collectedSum), "0.00", EnforcementBalanceState.OUTSTANDING)
    }
}

/** Должники из свободного списка, которых по имени нет среди структурных сведений о должниках. */
fun EnforcementRecord.unclassifiedDebtors(): List<String> =
    debtors.filter { it !in debtorDetails.map { detail -> detail.name }.toSet() }

/**
 * Lowercasing first turns "Ё" into "ё", which the replace then folds to "е", so either spelling
 * matches.
 */
private fun String.normalizeForMatch(): String = lowercase(Locale.forLanguageTag("ru")).replace('ё', 'е')

fun AppSnapshot.matchingEnforcements(
    query: String = "",
    status: EnforcementStatus? = null,
    requirement: EnforcementRequirement? = null,
): List<EnforcementRecord> {
    // A blank query yields no terms, so all() is vacuously true and only the other filters apply.
    val terms = query.normalizeForMatch().split(Regex("\\s+")).filter { it.isNotBlank() }
    // Results sort by case title, then proceeding number, with id breaking ties so the order is
    // deterministic.
    return enforcements
        .filter { value ->
            val matterCase = cases.firstOrNull { it.id == value.caseId && !it.deleted } ?: return@filter false
            if (value.deleted) return@filter false
            if (status != null && value.status != status) return@filter false
            if (requirement != null && value.requirementType != requirement) return@filter false
            val haystack = listOf(
                matterCase.title, matterCase.number, matterCase.court, value.documentSeries,
                value.documentNumber, value.proceedingNumber, value.authority, value.notes,
                value.creditors.joinToString(" "),
                value.debtors.joinToString(" "),
                value.debtorDetails.joinToString(" ") { it.inn.orEmpty() },
            ).joinToString(" ").normalizeForMatch()
            // Each term must occur as a substring of the haystack, in any order.
            terms.all(haystack::contains)
        }
        .sortedWith(compareBy<EnforcementRecord>({ value -> cases.firstOrNull { it.id == value.caseId }?.title.orEmpty() }, { it.proceedingNumber }, { it.id }))
}
