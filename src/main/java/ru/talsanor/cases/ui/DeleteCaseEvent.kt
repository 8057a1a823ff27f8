/*
 * Deletes a case event by handing the repository its id and revision.
 */
package ru.talsanor.cases.ui

import ru.talsanor.cases.data.LocalRepository
import ru.talsanor.cases.domain.CaseEventRecord

internal suspend fun LocalRepository.deleteCaseEvent(event: CaseEventRecord) {
    deleteEvent(event.id, event.revision)
}
