/*
 * Deletes a case record by handing the repository its id and revision.
 */
package ru.talsanor.cases.ui

import ru.talsanor.cases.data.LocalRepository
import ru.talsanor.cases.domain.CaseRecord

internal suspend fun LocalRepository.deleteCaseRecord(record: CaseRecord) {
    deleteCase(record.id, record.revision)
}
