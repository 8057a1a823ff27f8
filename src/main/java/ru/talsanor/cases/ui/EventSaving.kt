/*
 * Suspending extension that forwards a case event record to saveEvent unchanged.
 */
package ru.talsanor.cases.ui

import ru.talsanor.cases.data.LocalRepository
import ru.talsanor.cases.domain.CaseEventRecord

internal suspend fun LocalRepository.saveEventRecord(value: CaseEventRecord) {
    saveEvent(value)
}
