/*
 * Deletes an enforcement record by handing the repository its id and revision.
 */
package ru.talsanor.cases.ui

import ru.talsanor.cases.data.LocalRepository
import ru.talsanor.cases.domain.EnforcementRecord

internal suspend fun LocalRepository.deleteEnforcement(value: EnforcementRecord) {
    deleteEnforcement(value.id, value.revision)
}
