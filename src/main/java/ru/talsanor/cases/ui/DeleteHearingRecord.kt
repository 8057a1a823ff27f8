/*
 * Deletes a hearing record by handing the repository its id and revision.
 */
package ru.talsanor.cases.ui

import ru.talsanor.cases.data.LocalRepository
import ru.talsanor.cases.domain.HearingRecord

internal suspend fun LocalRepository.deleteHearingRecord(hearing: HearingRecord) {
    deleteHearing(hearing.id, hearing.revision)
}
