/*
 * Deletes an enforcement payment record by handing the repository its id and revision.
 */
package ru.talsanor.cases.ui

import ru.talsanor.cases.data.LocalRepository
import ru.talsanor.cases.domain.EnforcementPaymentRecord

internal suspend fun LocalRepository.deleteEnforcementPayment(value: EnforcementPaymentRecord) {
    deleteEnforcementPayment(value.id, value.revision)
}
