/*
 * Flips a case between completed and in-progress work status and saves the changed copy.
 */
package ru.talsanor.cases.ui

import ru.talsanor.cases.data.LocalRepository
import ru.talsanor.cases.domain.CaseRecord
import ru.talsanor.cases.domain.WorkStatus

internal suspend fun LocalRepository.toggleCaseWorkStatus(record: CaseRecord) {
    val updated = record.copy(
        workStatus = if (record.workStatus == WorkStatus.COMPLETED) {
            WorkStatus.IN_PROGRESS
        } else {
            WorkStatus.COMPLETED
        }
    )
    saveCase(updated)
}
